package app.dalderen.securemessaging

import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bounds one proof request as a whole: once the deadline passes the connection is cut, and
 * complete() then reports false. The connection's own timeouts bound each connect and read only.
 */
class GlimShareProofDeadline(private val connection: HttpURLConnection, millis: Long = 10_000L) : AutoCloseable {
  // 0 running, 1 completed in time, 2 expired.
  private val state = AtomicInteger(0)
  private val timer = Timer("glim-share-proof-deadline", true).apply {
    schedule(object : TimerTask() {
      override fun run() {
        if (state.compareAndSet(0, 2)) connection.disconnect()
      }
    }, millis)
  }

  fun complete(): Boolean = state.compareAndSet(0, 1) || state.get() == 1

  override fun close() = timer.cancel()
}
