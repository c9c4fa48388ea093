/*
 * Runs local crypto jobs one at a time on a single daemon thread with an eight-slot queue. Each
 * job is tracked by a 32-hex id, and the bytes it retains count against MAX_RETAINED_BYTES. submit
 * registers the job, wraps the caller's run in a FutureTask and hands it to the executor; run
 * receives a check it can call to stop once the job is canceled or the worker is closed. resolve
 * and reject are called under the worker's lock, and the settled flag allows at most one of them
 * per job. A cancel may arrive before submit: its id is then remembered for 30 seconds and the
 * later registration is refused.
 */
package app.dalderen.accountcrypto

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The default clock gives monotonic milliseconds, used only to expire early cancels.
 */
class LocalCryptoWorker(private val clock: () -> Long = {
    System.nanoTime() / 1_000_000
}) {
    // settled is read and written only under the worker's lock, including inside the task's
    // synchronized blocks.
    class Job(val bytes: Long, val reject: (String) -> Unit) {
        @Volatile
        var canceled = false

        var future: FutureTask<Unit>? = null

        var settled = false
    }

    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue<Runnable>(8),
        ThreadFactory { runnable ->
            Thread(runnable, "GlimLocalCrypto").apply { isDaemon = true }
        })

    // Registered jobs by id, in insertion order; finish removes them.
    private val jobs = linkedMapOf<String, Job>()

    // Ids canceled before their job was registered, mapped to the time the cancel expires.
    private val early = linkedMapOf<String, Long>()

    // Sum of bytes over the registered jobs.
    private var retained = 0L

    private var closed = false

    @Synchronized
    private fun register(id: String, bytes: Long, reject: (String) -> Unit): Job {
        // The id must be exactly 32 lowercase hex characters, and bytes may range from 0 to
        // MAX_RETAINED_BYTES.
        require(Regex("[a-f0-9]{32}").matches(id) && bytes in 0..MAX_RETAINED_BYTES) {
            "Invalid local crypto input"
        }
        check(!closed) { "Local crypto closed" }
        check(id !in jobs) { "Duplicate crypto job" }
        val now = clock()
        early.entries.removeAll { it.value <= now }
        // A cancel that arrived within the last 30 seconds consumes its entry and refuses this
        // registration.
        check(early.remove(id) == null) { "Local crypto canceled" }
        // At most eight jobs and MAX_RETAINED_BYTES in total, so two 200 MiB jobs cannot both be
        // registered.
        check(jobs.size < 8 && retained + bytes <= MAX_RETAINED_BYTES) {
            "Local crypto queue full"
        }
        return Job(bytes, reject).also {
            jobs[id] = it
            retained += bytes
        }
    }

    @Synchronized
    private fun fail(job: Job, reason: String) {
        if (job.settled) return
        job.settled = true
        job.reject(reason)
    }

    @Synchronized
    private fun finish(id: String, job: Job) {
        // Removal and the byte release happen only while this exact Job is still registered for
        // id, so a repeated finish never subtracts its bytes twice.
        if (jobs[id] === job) {
            jobs.remove(id)
            retained -= job.bytes
        }
        job.future = null
    }

    @Synchronized
    fun cancel(id: String) {
        if (!Regex("[a-f0-9]{32}").matches(id) || closed) return
        val now = clock()
        early.entries.removeAll { it.value <= now }
        val job = jobs[id]
        if (job == null) {
            // For an unknown id, the cancel is remembered for 30 seconds so that a later submit is
            // refused. Only the 64 newest entries are kept, and the oldest are dropped first.
            early[id] = clock() + 30_000
            while (early.size > 64) early.remove(early.keys.first())
            return
        }
        job.canceled = true
        // The caller's reject runs now with the cancel message, even if the task is still running.
        fail(job, "Local crypto canceled")
        // A queued task is pulled from the executor and finished here. A running one is only
        // flagged; it stops at its next active check and finishes itself.
        job.future?.let {
            if (executor.remove(it)) {
                it.cancel(false)
                finish(id, job)
            }
        }
    }

    @Synchronized
    fun close() {
        closed = true
        early.clear()
        // The map is copied because finish removes entries during the loop.
        jobs.toMap().forEach { (id, job) ->
            job.canceled = true
            fail(job, "Local crypto canceled")
            job.future?.let {
                if (executor.remove(it)) {
                    it.cancel(false)
                    finish(id, job)
                }
            }
        }
        executor.shutdown()
    }

    @Synchronized
    fun pending(): Int = jobs.size

    @Synchronized
    fun retainedBytes(): Long = retained

    // Every failure, including a refused registration, is reported through reject rather than
    // thrown.
    fun submit(id: String,
               bytes: Long,
               run: ((() -> Unit)) -> String,
               resolve: (String) -> Unit,
               reject: (String) -> Unit) {
        val job = try {
            register(id, bytes, reject)
        } catch (e: Exception) {
            reject(e.message ?: "Local crypto unavailable")
            return
        }
        val task = FutureTask<Unit> {
            var outcome = ""
            try {
                // A job canceled after being queued but before starting stops here without calling
                // run.
                active(job)
                val checkActive: () -> Unit = {
                    synchronized(this) {
                        active(job)
                    }
                }
                outcome = run(checkActive)
                // A final active check under the lock lets a cancel or close that raced the end of
                // run win, so resolve is skipped.
                synchronized(this) {
                    active(job)
                    if (!job.settled) {
                        job.settled = true
                        resolve(outcome)
                    }
                }
            } catch (t: Throwable) {
                // Only messages starting with "Local crypto", or the two listed ones, pass through
                // to reject. Any other error text becomes "Local crypto unavailable".
                val reason = t.message
                    ?.takeIf {
                        it.startsWith("Local crypto") ||
                            it == "Local history authentication failed" ||
                            it == "Invalid local crypto input"
                    }
                    ?: "Local crypto unavailable"
                fail(job, reason)
            } finally {
                finish(id, job)
            }
        }
        // future is set under the lock so cancel can remove the task. A cancel that landed between
        // registration and this point is honored without queuing.
        synchronized(this) {
            job.future = task
            if (job.canceled || closed) {
                fail(job, "Local crypto canceled")
                finish(id, job)
                return
            }
        }
        try {
            // execute throws when the eight-slot queue is full or the executor is shut down; both
            // cases are reported as a full queue.
            executor.execute(task)
        } catch (e: Exception) {
            fail(job, "Local crypto queue full")
            finish(id, job)
        }
    }

    @Synchronized
    private fun active(job: Job) {
        check(!closed && !job.canceled) { "Local crypto canceled" }
    }

    companion object {
        const val MAX_RETAINED_BYTES = 256L * 1024L * 1024L + 1_024L
    }
}
