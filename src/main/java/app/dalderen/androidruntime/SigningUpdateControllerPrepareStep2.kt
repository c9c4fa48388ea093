/*
 * Builds a prepare step that checks the partial file against the plan's final artifact using
 * verifyFile.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.CoroutineScope

internal fun SigningUpdateController.prepareStep2(plan: SigningUpdatePlan): suspend CoroutineScope.() -> Unit = { this@prepareStep2.verifyFile(this@prepareStep2.partial, plan.`final`) }
