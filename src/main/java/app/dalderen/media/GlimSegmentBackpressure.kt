/*
 * Caps the bytes that may be outstanding at once. Producers block in acquire until there is room,
 * acknowledge frees bytes and wakes waiters, and cancel makes waiting and later acquires throw
 * IOException. All state is guarded by one monitor.
 */
package app.dalderen.media

import java.io.IOException

class GlimSegmentBackpressure(private val maximumPendingBytes: Long) {
    private val monitor = Object()
    private var pendingBytes = 0L
    private var cancelled = false

    init {
        require(maximumPendingBytes > 0)
    }

    fun acquire(bytes: Long) {
        require(bytes in 1..maximumPendingBytes)
        synchronized(monitor) {
            // The test is written as a subtraction so that pendingBytes + bytes cannot overflow.
            // The 250 ms timed wait rechecks the condition on its own.
            while (!cancelled && pendingBytes > maximumPendingBytes - bytes) monitor.wait(250)
            if (cancelled) throw IOException("segment-stream-cancelled")
            pendingBytes += bytes
        }
    }

    fun acknowledge(bytes: Long) {
        require(bytes >= 0)
        synchronized(monitor) {
            pendingBytes = (pendingBytes - bytes).coerceAtLeast(0L)
            monitor.notifyAll()
        }
    }

    fun cancel() = synchronized(monitor) {
        cancelled = true
        monitor.notifyAll()
    }

    fun pendingBytes(): Long = synchronized(monitor) { pendingBytes }
}
