/*
 * Runs the open, perform and close steps of one history read at a time on a single low-priority
 * daemon thread. The read is named by a 32-character lowercase hex id. open claims ownership under
 * the lock and builds the channel on the worker thread; perform runs caller work against that
 * channel, one step at a time; close retires the id and queues finishClose, which closes the
 * channel and settles every pending close callback. Each step re-checks the id before and after
 * its work, so a read that is closed or destroyed mid-step rejects and releases its channel.
 */
package app.dalderen.accountcrypto

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor

// Serial, bounded worker that owns the history channel of one read at a time.
internal class ArchiveHistoryWorker(
  private val directory: () -> File,
  private val engine: () -> ArchiveSodiumApi = { ArchiveSodium.api },
) : AutoCloseable {
  private val lock = Any()
  // One thread with a queue of two: when a task is running and two more are waiting, execute
  // throws, and the outer runCatching in launch, open, perform and close passes that to reject.
  // Execute also throws after shutdown.
  private val queue = ThreadPoolExecutor(
    1,
    1,
    0L,
    TimeUnit.MILLISECONDS,
    ArrayBlockingQueue<Runnable>(2),
    ThreadFactory { runnable ->
      Thread(runnable, "glim-history-archive").apply {
        isDaemon = true
        priority = Thread.MIN_PRIORITY
      }
    },
  )

  // Everything below except channel is read and written under lock.
  private var channel: ArchiveHistoryChannel? = null
  private var owner: String? = null
  private var busy = false
  private var closing = false
  private var destroyed = false
  private val retired = linkedSetOf<String>()
  private val closeWaiters = mutableListOf<Pair<() -> Unit, (Throwable) -> Unit>>()

  // Uppercase, dashes or any length other than 32 fail.
  private fun valid(id: String): Boolean = Regex("^[a-f0-9]{32}$").matches(id)

  // Keeps at most 64 retired ids, never evicting the current owner.
  private fun remember(id: String) {
    retired += id
    while (retired.size > 64) {
      // The set keeps insertion order, so the oldest id other than the owner goes first; adding a
      // 65th id evicts the oldest one.
      val evict = retired.firstOrNull { it != owner } ?: break
      retired.remove(evict)
    }
  }

  private fun active(id: String) {
    synchronized(lock) {
      // Called only on the worker thread, and handed to the channel as its cancellation check;
      // closing an id retires it, which is enough to fail this check.
      if (destroyed || owner != id || id in retired) throw IllegalStateException("History read canceled")
    }
  }

  // Every waiter gets the same outcome from one release. The waiters are collected and closing is
  // reset under the lock, but the callbacks run outside it, so a callback may call back into the
  // worker.
  fun finishClose(id: String) {
    val outcome = runCatching { release(id) }
    val waiters = synchronized(lock) {
      closing = false
      val pending = closeWaiters.toList()
      closeWaiters.clear()
      pending
    }
    waiters.forEach { (resolve, reject) -> outcome.fold({ resolve() }, { reject(it) }) }
  }

  private fun release(id: String) {
    // A stale id is a no-op here, so it cannot close the channel of a newer read. The finally
    // block clears ownership even when channel close throws, and the exception still propagates.
    val owned = synchronized(lock) { owner == id }
    if (owned) {
      try {
        channel?.close()
      } finally {
        channel = null
        synchronized(lock) {
          owner = null
          busy = false
        }
      }
    }
  }

  private fun launch(
    id: String,
    work: () -> Any?,
    resolve: (Any?) -> Unit,
    reject: (Throwable) -> Unit,
  ) {
    // Failure to enqueue is reported through reject; no release runs, so the owner and busy state
    // set by the caller stay as they are.
    runCatching {
      queue.execute {
        runCatching {
          active(id)
          val result = work()
          // A second check after the work turns a result produced after cancellation into a
          // rejection.
          active(id)
          // busy is cleared before resolve, so a resolve callback can call perform at once.
          synchronized(lock) { busy = false }
          resolve(result)
        }.onFailure {
          try {
            // Any failure, including cancellation, tears the read down before the caller hears of
            // it.
            release(id)
          } finally {
            reject(it)
          }
        }
      }
    }.onFailure(reject)
  }

  fun open(
    key: String,
    nonce: String,
    tag: String,
    total: Double,
    id: String,
    resolve: () -> Unit,
    reject: (Throwable) -> Unit,
  ) {
    runCatching {
      synchronized(lock) {
        // total must be a whole number from 0 up to 2^53−1, the largest integer a Double holds
        // exactly, so the later toLong is exact. For example, 10.5 fails the floor test, NaN fails
        // >= 0, and infinity fails the abs test.
        require(
          valid(id) && abs(total) <= Double.MAX_VALUE && total >= 0.0 &&
            total <= 9007199254740991.0 && total == floor(total),
        )
        // Ownership is claimed before the task is queued, so a second open fails at once instead
        // of racing the first.
        check(!destroyed && owner == null && !closing && id !in retired) {
          "History worker busy or canceled"
        }
        owner = id
        busy = true
      }
      launch(
        id,
        {
          channel = ArchiveHistoryChannel(
            key,
            nonce,
            tag,
            total.toLong(),
            directory(),
            engine(),
          ) { active(id) }
          null
        },
        { resolve() },
        reject,
      )
    }.onFailure(reject)
  }

  fun perform(
    id: String,
    resolve: (Any?) -> Unit,
    reject: (Throwable) -> Unit,
    work: (ArchiveHistoryChannel) -> Any?,
  ) {
    runCatching {
      synchronized(lock) {
        require(valid(id))
        // Only the owner may call it, and only when no step is running, so steps on one read never
        // overlap.
        check(owner == id && !busy && !closing && !destroyed && id !in retired) {
          "History worker busy or canceled"
        }
        busy = true
      }
      launch(
        id,
        { work(checkNotNull(channel)) },
        resolve,
        reject,
      )
    }.onFailure(reject)
  }

  fun close(id: String, resolve: () -> Unit, reject: (Throwable) -> Unit) {
    runCatching {
      var startClose = false
      val scheduleNow = synchronized(lock) {
        require(valid(id))
        // The id is retired before the owner check, so in-flight work for it fails its next active
        // check, and a later open with this id is refused.
        remember(id)
        if (owner != id) {
          // An id that owns nothing resolves at once.
          true
        } else {
          check(closeWaiters.size < 8) { "History cleanup already pending" }
          closeWaiters += resolve to reject
          // Only the first close of a read schedules finishClose; up to eight callers then wait
          // for that one result.
          if (!closing) {
            closing = true
            startClose = true
          }
          false
        }
      }
      if (scheduleNow) resolve() else if (startClose) queue.execute { finishClose(id) }
    }.onFailure(reject)
  }

  override fun close() {
    val cancelled = synchronized(lock) {
      // Repeated calls return here, which makes close idempotent.
      if (destroyed) return
      destroyed = true
      owner?.also(::remember)
    }
    if (cancelled != null) {
      val shouldRun = synchronized(lock) {
        if (closing) false else {
          closing = true
          true
        }
      }
      // Skipped when a close is already pending, since that finishClose will release the same
      // owner.
      if (shouldRun) queue.execute { finishClose(cancelled) }
    }
    // Tasks already queued still run, including the finishClose above, but new ones are refused.
    queue.shutdown()
  }
}
