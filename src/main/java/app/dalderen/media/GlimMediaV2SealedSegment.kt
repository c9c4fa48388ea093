/*
 * Holds what seal returns for one segment; wireBytes counts the ciphertext with its tag but not
 * the nonce.
 */
package app.dalderen.media

data class GlimMediaV2SealedSegment(
  val sealedRef: String,
  val transferId: String,
  val index: Int,
  val kind: GlimMediaSegmentKind,
  val clearBytes: Long,
  val wireBytes: Long,
  val clearDigest: String,
)
