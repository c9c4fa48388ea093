/*
 * Tracks preview jobs by file URI so that a cancel request flags every job for that URI, including
 * a job registered shortly after the cancel arrives. register adds a Job to its URI group, cancel
 * either flags the existing jobs or leaves an expiring marker, workers poll active, and finish
 * removes the job again. Synchronized methods guard the maps and the counter, while the volatile
 * flags let active read without the lock. close cancels every job and blocks any later
 * registration.
 */
package app.dalderen.media

class SvoiPreviewCancellation(
  private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
  class Job internal constructor(@Volatile var cancelled: Boolean)

  private val jobs = LinkedHashMap<String, MutableSet<Job>>()
  private val early = LinkedHashMap<String, Long>()
  private var count = 0
  @Volatile
  private var closed = false

  @Synchronized
  fun register(uri: String): Job {
    check(!closed)
    require(uri.startsWith("file:") && uri.length <= 4096)
    check(count < 128) { "Preview queue full" }
    prune()
    val group = jobs.getOrPut(uri) { mutableSetOf() }
    // A new job starts out cancelled if a pending marker exists, which is consumed here, or if a
    // sibling job is already flagged. For example, a cancel that lands between two registrations
    // for the same URI also flags the second job.
    val cancelled = early.remove(uri) != null || (group.isNotEmpty() && group.any { it.cancelled })
    val job = Job(cancelled)
    group.add(job)
    count++
    return job
  }

  /** A cancellation can race ahead of URI registration; keep a bounded time-limited marker. */
  @Synchronized
  fun cancel(uri: String) {
    if (closed || !uri.startsWith("file:") || uri.length > 4096) return
    prune()
    val group = jobs[uri]
    if (group != null) group.forEach { it.cancelled = true }
    else {
      early.remove(uri)
      // The deadline is 30 seconds past clock(). The earlier remove pushes a re-cancelled URI to
      // the end of the insertion order, so the oldest-first eviction below keeps at most 128
      // markers.
      early[uri] = clock() + 30_000L
      while (early.size > 128)
        early.remove(early.keys.first())
    }
  }

  // Called without the lock, relying on the volatile reads; it throws IllegalStateException once
  // the job is cancelled or the instance is closed.
  fun active(job: Job) {
    if (closed || job.cancelled) throw IllegalStateException("Preview canceled")
  }

  @Synchronized
  fun finish(uri: String, job: Job) {
    val group = jobs[uri] ?: return
    // The count drops only when the job was really in the group, so calling finish twice does not
    // decrement it twice.
    if (group.remove(job)) count--
    if (group.isEmpty()) jobs.remove(uri)
  }

  @Synchronized
  fun markers(): Int {
    prune()
    return early.size
  }

  @Synchronized
  fun close() {
    closed = true
    early.clear()
    jobs.values.forEach { it.forEach { job -> job.cancelled = true } }
  }

  private fun prune() {
    val now = clock()
    // A marker whose deadline equals now already counts as expired.
    early.entries.removeIf { it.value <= now }
  }
}
