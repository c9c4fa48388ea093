/*
 * Writes produced media segments into a spool, while a backpressure gate limits the outstanding
 * bytes. Each append first acquires its byte count, and acknowledging through an index releases
 * whatever byte amount the spool returns.
 */
package app.dalderen.media

class GlimSpoolingSegmentSink(
    private val spool: GlimSegmentSpool,
    private val backpressure: GlimSegmentBackpressure,
) : GlimMediaSegmentSink {

    fun read(record: GlimSpoolRecord): ByteArray = spool.read(record)

    fun acknowledgeThrough(index: Int) {
        backpressure.acknowledge(spool.acknowledgeThrough(index))
    }

    fun checkpointThrough(index: Int) {
        spool.checkpointThrough(index)
    }

    override fun onSegment(
        kind: GlimMediaSegmentKind,
        bytes: ByteArray,
        sha256: ByteArray,
    ) {
        backpressure.acquire(bytes.size.toLong())
        try {
            spool.append(kind, bytes, sha256)
        } catch (failure: Exception) {
            // Releases the bytes acquired at the top of this method when the append fails, so the
            // gate's count does not leak, and then rethrows.
            backpressure.acknowledge(bytes.size.toLong())
            throw failure
        }
    }

    override fun onComplete(
        totalBytes: Long,
        sha256: ByteArray,
    ) {
        spool.complete(totalBytes, sha256)
    }

    override fun onCancelled() {
        backpressure.cancel()
        spool.cancelProducer()
    }

    fun snapshot(): GlimSpoolSnapshot = spool.snapshot()
}
