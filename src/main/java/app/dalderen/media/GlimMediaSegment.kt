/*
 * One indexed segment with its kind, bytes and SHA-256 digest.
 */
package app.dalderen.media

data class GlimMediaSegment(
    val index: Int,
    val kind: GlimMediaSegmentKind,
    val bytes: ByteArray,
    val sha256: ByteArray,
)
