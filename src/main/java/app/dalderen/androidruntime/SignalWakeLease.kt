package app.dalderen.androidruntime

import android.os.SystemClock

/**
 * Holds the wake lock while signal work is outstanding: each hold lasts at most its time, and the lock is released
 * once no hold is left.
 */
internal class SignalWakeLease(
  private val acquire: (Long) -> Unit,
  private val release: () -> Unit,
) {
  private val deadlines = HashMap<Long, Long>()
  private var nextTicket = 0L
  private var closed = false

  @Synchronized
  fun hold(milliseconds: Long): Long {
    check(!closed && milliseconds > 0)
    val now = SystemClock.elapsedRealtime()
    deadlines.values.removeAll { it <= now }
    val ticket = ++nextTicket
    deadlines[ticket] = now + milliseconds
    // The lock times out with the latest outstanding hold.
    acquire(deadlines.values.max() - now)
    return ticket
  }

  @Synchronized
  fun complete(ticket: Long) {
    if (deadlines.remove(ticket) == null) return
    val now = SystemClock.elapsedRealtime()
    if (deadlines.values.none { it > now }) {
      deadlines.clear()
      release()
    }
  }

  @Synchronized
  fun close() {
    closed = true
    deadlines.clear()
    release()
  }
}
