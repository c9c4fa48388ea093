/*
 * Thins a stream of microsecond timestamps to at most rate frames per second, measured from the
 * first timestamp seen since construction or reset.
 */
package app.dalderen.media

/** Keeps the first frame of each 1/rate-second presentation-time bucket. */
class SvoiFrameGate(private val rate: Int = 24) {
    private var origin: Long? = null
    private var bucket = -1L

    fun keep(time: Long): Boolean {
        val start = origin ?: time.also { origin = it }
        val elapsed = time - start
        if (elapsed < 0) return false
        // At rate 24, times 0, 20000 and 41667 give buckets 0, 0 and 1, so the second frame is
        // dropped.
        val next = (elapsed * rate + rate) / 1_000_000L
        if (next <= bucket) return false
        bucket = next
        return true
    }

    fun reset() {
        origin = null
        bucket = -1
    }
}
