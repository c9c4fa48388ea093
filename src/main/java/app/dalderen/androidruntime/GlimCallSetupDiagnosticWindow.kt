package app.dalderen.androidruntime

import java.util.IdentityHashMap

/**
 * The answers being set up: from answering until connected or finished, at most a minute each. Calls are kept by
 * identity, since a call's equality changes with its state.
 */
internal class GlimCallSetupDiagnosticWindow(private val clock: () -> Long) {
  private val started = IdentityHashMap<Any, Long>()

  fun begin(call: Any) {
    started[call] = clock()
  }

  fun finish(call: Any) {
    started.remove(call)
  }

  fun clear() = started.clear()

  fun active(): Boolean {
    val now = clock()
    started.values.removeAll { now - it > 60_000 }
    return started.isNotEmpty()
  }
}
