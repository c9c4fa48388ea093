package app.dalderen.androidruntime

/**
 * The cue played once when an answered call connects, if asked for and still due (within 10 s of connecting). A plain
 * class: it lives inside the data class NativeRuntimeCall and compares by identity.
 */
class ConnectedCallCue {
  private var enabled = false
  private var connectedAt = 0L
  private var played = false

  fun request(enabled: Boolean, connectedAtUptime: Long) {
    this.enabled = enabled
    connectedAt = connectedAtUptime
  }

  fun take(answered: Boolean, audioReady: Boolean, force: Boolean, nowUptime: Long): Boolean {
    if (played || !enabled || !answered || connectedAt <= 0 || !(audioReady || force)) return false
    if (nowUptime - connectedAt > 10_000) return false
    played = true
    return true
  }
}
