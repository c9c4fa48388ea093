package app.dalderen.androidruntime

/**
 * The short cue played once a call connects: requested by JS, taken once when the call is answered
 * and its audio is ready.
 */
internal class ConnectedCallCue {
  private var enabled = false
  private var connectedAt = 0L
  private var done = false

  fun request(enabled: Boolean, connectedAtUptime: Long) {
    this.enabled = enabled
    connectedAt = connectedAtUptime
  }

  fun take(answered: Boolean, audioReady: Boolean, suppressed: Boolean, nowUptime: Long): Boolean {
    if (done || !enabled || suppressed || !answered || !audioReady || connectedAt <= 0) return false
    done = true
    // A cue more than 5 s after the connect no longer marks it and is dropped.
    return nowUptime - connectedAt <= 5_000
  }
}
