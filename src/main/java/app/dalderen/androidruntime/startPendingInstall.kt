/*
 * Launches the pending install intent, then clears confirmation and publishes the
 * awaiting-confirmation phase.
 */
package app.dalderen.androidruntime

import android.content.Intent

internal fun SigningUpdateController.startPendingInstall(pending: Intent) {
    idleActivity().startActivity(pending)
    confirmation = null
    phase = "awaiting-confirmation"
    publish()
}
