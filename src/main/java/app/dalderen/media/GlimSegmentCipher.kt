/*
 * Declares label-keyed sealing and opening of segment bytes; opening may throw IOException.
 */
package app.dalderen.media

import java.io.IOException

interface GlimSegmentCipher {
    fun encrypt(label: ByteArray, clear: ByteArray): ByteArray
    @Throws(IOException::class)
    fun decrypt(label: ByteArray, sealed: ByteArray): ByteArray
}
