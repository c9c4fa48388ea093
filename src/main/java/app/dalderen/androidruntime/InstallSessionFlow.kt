/*
 * Opens the installer session, writes the planned APK into it on the IO dispatcher, then commits
 * it on the main dispatcher; use closes the session afterwards, even on failure.
 */
package app.dalderen.androidruntime

import android.content.pm.PackageInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runInstallSession(
    lease: SigningUpdateSessionLease,
    installer: PackageInstaller,
    id: Int,
    plan: SigningUpdatePlan,
    controller: SigningUpdateController,
    op: String,
) {
    installer.openSession(id).use { session ->
        withContext(Dispatchers.IO) { writeApk(session, plan, controller) }
        withContext(Dispatchers.Main.immediate) {
            commitInstall(controller, op, id, lease, session)
        }
    }
}
