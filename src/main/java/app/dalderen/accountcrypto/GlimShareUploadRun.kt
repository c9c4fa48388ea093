/*
 * Lets only one upload run exist at a time and hands out leases over part indices that do not
 * overlap. One lock guards all shared state. begin creates the run, claim grants leases, bind
 * registers cancel callbacks on a lease, and end waits until every lease is closed before clearing
 * the run. cancel marks the run failed while holding the lock, then calls the collected callbacks
 * outside it. A new begin is allowed only after end, or once a failed run has no leases left.
 */
package app.dalderen.accountcrypto

class GlimShareUploadRun : AutoCloseable {
    class Run(val id: Int, val job: String, val parts: Int) {
        /**
         * Indices are added here and never removed, so each index can be claimed only once per
         * run, even after its lease closes.
         */
        val claimed: MutableSet<Int> = LinkedHashSet()
        val leases: MutableSet<Lease> = LinkedHashSet()
        var failed = false
    }

    private val lock = Object()
    private var next = 0
    private var current: Run? = null
    private var closed = false

    fun hasRun(): Boolean = synchronized(lock) { current != null }

    inner class Lease(private val run: Run) : AutoCloseable {
        private val sockets = LinkedHashMap<Any, () -> Unit>()
        private var released = false
        private var origin: String? = null

        fun check() = synchronized(lock) {
            check(!closed && !run.failed && !released && current === run) { "SHARE_UPLOAD_CANCELLED" }
        }

        fun acceptOrigin(value: String) = synchronized(lock) {
            check()
            val saved = origin
            check(saved == null || saved == value) { "SHARE_UPLOAD_ORIGIN_CHANGED" }
            origin = value
        }

        /**
         * If the lease is already cancelled, the callback runs at once and the error is rethrown.
         * The returned closeable only unregisters the callback and does not call it.
         */
        fun bind(cancel: () -> Unit): AutoCloseable {
            val token = Any()
            try {
                synchronized(lock) {
                    check()
                    sockets[token] = cancel
                }
            } catch (throwable: Throwable) {
                runCatching(cancel)
                throw throwable
            }
            return AutoCloseable { synchronized(lock) { sockets.remove(token) } }
        }

        /**
         * Reads sockets without taking the lock itself, so the caller must already hold it, as
         * cancel does.
         */
        internal fun cancellations(): List<() -> Unit> = sockets.values.toList()

        fun fail() = cancel(run)

        override fun close() = synchronized(lock) {
            if (!released) {
                released = true
                run.leases.remove(this)
                sockets.clear()
                // Wakes end, which is waiting for run.leases to become empty.
                lock.notifyAll()
            }
        }
    }

    fun begin(job: String, parts: Int): Int = synchronized(lock) {
        check(!closed && job.matches(Regex("[a-f0-9]{32}")) && parts in 1..400)
        // Busy unless the current run has failed and holds no leases.
        check(current == null || current?.failed == true && current?.leases?.isEmpty() == true) { "SHARE_UPLOAD_BUSY" }
        check(next < Int.MAX_VALUE)
        // Pre-increment makes the first id 1.
        Run(++next, job, parts).also { current = it }.id
    }

    fun end(id: Int, job: String, cancelled: Boolean) {
        val run = synchronized(lock) {
            val value = requireNotNull(current)
            check(value.id == id && value.job == job)
            value
        }
        if (cancelled) cancel(run)
        synchronized(lock) {
            // wait releases the lock, and each Lease.close calls notifyAll, so end blocks until
            // the last lease is closed.
            while (run.leases.isNotEmpty()) lock.wait()
            check(current === run)
            current = null
            // A run that failed without the caller cancelling it still gets cleared, and then the
            // caller sees the exception.
            if (!cancelled && run.failed) throw IllegalStateException("SHARE_UPLOAD_CANCELLED")
        }
    }

    fun claim(id: Int, job: String, indices: List<Int>): Lease = synchronized(lock) {
        val run = requireNotNull(current)
        check(!closed && !run.failed && run.id == id && run.job == job)
        require(indices.size in 1..2 && indices.distinct().size == indices.size && indices.all { it in 0 until run.parts })
        // At most two leases can be live at once, and an index claimed earlier in the run is
        // refused.
        check(run.leases.size < 2 && indices.none(run.claimed::contains)) { "SHARE_UPLOAD_BUSY" }
        Lease(run).also {
            run.claimed.addAll(indices)
            run.leases += it
        }
    }

    fun cancelCurrent() {
        val run = synchronized(lock) { current }
        if (run != null) cancel(run)
    }

    override fun close() {
        synchronized(lock) { closed = true }
        cancelCurrent()
    }

    private fun cancel(run: Run) {
        val callbacks = synchronized(lock) {
            // Once failed is set, every later check() or bind on this run's leases throws.
            run.failed = true
            run.leases.flatMap(Lease::cancellations)
        }
        // Callbacks run outside the lock; their failures are ignored
        for (callback in callbacks) runCatching(callback)
    }
}
