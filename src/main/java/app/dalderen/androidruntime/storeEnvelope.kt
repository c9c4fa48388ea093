/*
 * Saves the bytes in envelope as single-line Base64 (NO_WRAP), sets phase to available, and
 * publishes.
 */
package app.dalderen.androidruntime

import android.util.Base64

internal fun SigningUpdateController.storeEnvelope(bytes: ByteArray) {
    idleActivity()
    envelope = Base64.encodeToString(bytes, Base64.NO_WRAP)
    phase = "available"
    publish()
}
