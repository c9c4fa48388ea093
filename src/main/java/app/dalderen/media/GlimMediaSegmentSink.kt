/*
 * Receives each emitted segment, then the final totals or a cancellation.
 */
package app.dalderen.media

interface GlimMediaSegmentSink {
    fun onSegment(kind: GlimMediaSegmentKind, bytes: ByteArray, sha256: ByteArray)
    fun onComplete(totalBytes: Long, sha256: ByteArray)
    fun onCancelled()
}
