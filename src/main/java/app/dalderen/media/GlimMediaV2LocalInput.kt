/*
 * One clear segment: its index, kind, bytes and digest string.
 */
package app.dalderen.media

data class GlimMediaV2LocalInput(
    val index: Int,
    val kind: GlimMediaSegmentKind,
    val clear: ByteArray,
    val clearDigest: String,
)
