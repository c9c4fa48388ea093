/*
 * Tracks bytes promised to in-progress writers for each storage root, keyed by canonical path, so
 * that concurrent sessions cannot together overcommit free space. acquire records a reservation
 * under the object's monitor and returns a Closeable that gives it back once.
 */
package app.dalderen.media

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

object GlimSegmentedStorageReservations {
    private val reserved = LinkedHashMap<String, Long>()

    @Synchronized
    fun acquire(
        root: File,
        sessionId: String,
        bytes: Long,
    ): Closeable {
        if (!root.exists() && !root.mkdirs()) {
            throw IOException("spool-root")
        }
        val key = root.canonicalPath
        val current = reserved[key] ?: 0L
        // Example: with 1 GiB usable and 900 MiB reserved, 124 MiB remain, so a 64 MiB request
        // fails because it needs 128 MiB.
        val available = root.usableSpace
        // Keeps 64 MiB of headroom on top of all outstanding reservations.
        if (
            available <= 0L ||
            available - current < 67_108_864L + bytes
        ) {
            throw IOException("spool-space")
        }
        // addExact throws ArithmeticException instead of wrapping if the total would overflow.
        reserved[key] =
            Math.addExact(
                current,
                bytes,
            )
        val released = AtomicBoolean(false)
        return Closeable {
            if (released.compareAndSet(false, true)) {
                synchronized(GlimSegmentedStorageReservations) {
                    val value = ((reserved[key] ?: 0L) - bytes).coerceAtLeast(0L)
                    if (value == 0L) reserved.remove(key) else reserved[key] = value
                }
            }
        }
    }
}
