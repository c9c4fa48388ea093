/*
 * Holds one segment's index, nonce and ciphertext bytes as they appear in a frame.
 */
package app.dalderen.media

data class GlimMediaV2WireSegment(
  val index: Int,
  val nonce: ByteArray,
  val ciphertext: ByteArray,
)
