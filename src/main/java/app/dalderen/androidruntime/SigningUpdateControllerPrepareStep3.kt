/*
 * Builds the step that idles activity, rebuilds the plan from the installed package and moves the
 * partial file to the prepared path, then records the final hash and publishes phase "ready".
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.CoroutineScope

internal fun SigningUpdateController.prepareStep3(plan: SigningUpdatePlan): suspend CoroutineScope.() -> Unit = {
        this@prepareStep3.idleActivity()
        this@prepareStep3.transitionPlan(this@prepareStep3.inspector.installed())
        updateRequire(this@prepareStep3.partial.renameTo(this@prepareStep3.prepared), "APK_STORAGE")
        this@prepareStep3.preparedHash = plan.`final`.sha256
        this@prepareStep3.phase = "ready"
        this@prepareStep3.publish()
}
