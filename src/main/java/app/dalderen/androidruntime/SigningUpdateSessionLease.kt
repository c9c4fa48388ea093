package app.dalderen.androidruntime

import android.content.Intent

/**
 * Holds an install session while its steps run: a step that fails releases it, which abandons the session unless it
 * was already handed to the installer by [commit].
 */
class SigningUpdateSessionLease(
    private val abandon: () -> Unit,
    private val owned: () -> Boolean,
) {
  private var committed = false

  suspend fun run(
      record: suspend () -> Unit,
      write: suspend (SigningUpdateSessionLease) -> Unit,
      recover: suspend (released: Boolean) -> Unit,
  ) {
    try {
      record()
      write(this)
    } catch (failure: Throwable) {
      recover(release())
      throw failure
    }
  }

  /** Commits only a session the controller still owns; once committed, the session is no longer abandoned. */
  fun commit(block: () -> Unit) {
    check(owned()) { "The install session is no longer owned" }
    committed = true
    block()
  }

  private fun release(): Boolean {
    if (committed) return false
    runCatching(abandon)
    return true
  }
}

/** The installer's confirmation intent kept per updater, reopened by the next install instead of a new session. */
object SigningApprovalStore {
  private val approvals = HashMap<String, Intent>()

  @Synchronized
  fun put(plugin: String, approval: Intent) {
    approvals[plugin] = approval
  }

  @Synchronized
  fun take(plugin: String): Intent? = approvals.remove(plugin)
}
