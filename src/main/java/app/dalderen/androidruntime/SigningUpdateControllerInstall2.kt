/*
 * Installs the update plan's final artifact through a PackageInstaller session. It first checks
 * install permission, rebuilds the plan from the installed package and runs prepare on the IO
 * dispatcher. If an approval intent is stored for the plugin, that pending approval is reopened
 * and no session is created. Otherwise a new full-install session is created, and three step
 * callbacks sharing one random token are run through a lease tied to that session.
 */
package app.dalderen.androidruntime

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SigningUpdateController.install2() {
        val plan = this.transitionPlan(this.inspector.installed())
        // This check runs before prepare, so no file work happens when the app is not allowed to
        // request installs.
        updateRequire(this.context.packageManager.canRequestPackageInstalls(), "INSTALL_PERMISSION_REQUIRED")
        withContext(Dispatchers.IO) {
            this@install2.prepare(plan)
        }
        // The approval store is read on the main dispatcher.
        val approval: Intent? = withContext(Dispatchers.Main.immediate) {
            SigningApprovalStore.take(this@install2.plugin)
        }
        if (approval != null) {
            withContext(Dispatchers.Main.immediate) {
                this@install2.openPending(approval)
            }
            return
        }
        val installer = this.context.packageManager.packageInstaller
        withContext(Dispatchers.Main.immediate) {
            this@install2.idleActivity()
        }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName("app.dalderen.messenger")
        // The declared size comes from the final artifact, not the transition artifact, because
        // only the final APK is written to this session.
        params.setSize(plan.`final`.bytes)
        // setUserActionRequired only exists from API 31, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 31) {
            ApiCompat.setUserActionRequired(params)
        }
        // The same token goes to all three steps so that their callbacks can be matched to this
        // session.
        val token = UUID.randomUUID().toString()
        val createdSession = installer.createSession(params)
        // The lease abandons the session on release and reports whether the controller still owns it.
        val lease = SigningUpdateSessionLease(
            { installer.abandonSession(createdSession) },
            { this.ownedSession(createdSession) != null },
        )
        val firstStep = install2Step4(this, createdSession, token)
        val secondStep = install2Step5(installer, createdSession, plan, this, token)
        val thirdStep = install2Step6(this, createdSession, token)
        lease.run(firstStep, secondStep, thirdStep)
}
