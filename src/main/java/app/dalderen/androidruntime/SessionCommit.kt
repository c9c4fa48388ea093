/*
 * Resets the controller's activity and plan, builds the status broadcast, publishes the installing
 * phase, and then commits the session through the lease.
 */
package app.dalderen.androidruntime

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

internal fun commitInstall(
    controller: SigningUpdateController,
    op: String,
    id: Int,
    lease: SigningUpdateSessionLease,
    session: PackageInstaller.Session,
) {
    controller.idleActivity()
    controller.transitionPlan(controller.inspector.installed())
    // Two intents differing only in extras count as equal, so the request code id and the
    // per-operation data keep sessions apart. FLAG_UPDATE_CURRENT replaces the extras of a
    // matching intent.
    val broadcast =
        PendingIntent.getBroadcast(
            controller.context,
            id,
            Intent(controller.context, SigningUpdateStatusReceiver::class.java)
                .setAction("app.dalderen.messenger.SIGNING_UPDATE_STATUS")
                .setData(SigningUpdateController.callbackData(op))
                .putExtra("operation", op),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) {
                    // From API 31 mutability must be declared; mutable lets the installer add its
                    // status extras.
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                },
        )
    // Epoch-millisecond deadline set 30000 ms after the current time.
    controller.requestUntil = System.currentTimeMillis() + 30_000L
    controller.phase = "installing"
    controller.publish()
    // Commits only after the installing state has been published.
    lease.commit { session.commit(broadcast.intentSender) }
}
