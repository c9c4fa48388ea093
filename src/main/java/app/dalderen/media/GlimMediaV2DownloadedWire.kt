/*
 * One downloaded segment's index together with its nonce and ciphertext.
 */
package app.dalderen.media

data class GlimMediaV2DownloadedWire(
    val index: Int,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
)
