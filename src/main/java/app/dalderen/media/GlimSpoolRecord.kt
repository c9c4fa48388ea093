/*
 * Describes one spooled segment: its sequence index, kind, clear size and hash, and where its
 * sealed bytes sit in which file.
 */
package app.dalderen.media

data class GlimSpoolRecord(
    val index: Int,
    val kind: GlimMediaSegmentKind,
    val clearBytes: Long,
    val sha256: ByteArray,
    val fileName: String,
    val offset: Long,
    val sealedBytes: Long,
)
