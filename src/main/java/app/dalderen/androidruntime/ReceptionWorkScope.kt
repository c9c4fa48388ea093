/*
 * Keeps at most one background task alive. request starts the task through start with a fresh
 * random ticket, and complete or completed clear it. cancel releases the task and bumps a
 * generation, so a start still in progress is released as soon as it returns.
 */
package app.dalderen.androidruntime

import java.util.UUID

class ReceptionWorkScope(
  private val allowed: () -> Boolean,
  private val start: (String) -> Int,
  private val finish: (Int) -> Unit,
  private val finishCompleted: (Int) -> Unit = finish,
) {
  // At most one task is outstanding at a time.
  var taskId: Int? = null
    private set
  var workId: String? = null
    private set
  private var starting = false
  private var generation = 0

  fun request() {
    if (starting || taskId != null || !allowed()) return
    val granted = generation
    val ticket = UUID.randomUUID().toString().also { workId = it }
    starting = true
    val id = try {
      start(ticket)
    } catch (error: Throwable) {
      if (workId == ticket) workId = null
      throw error
    } finally {
      starting = false
    }
    // A cancel while starting makes the new task stale; release it at once.
    if (granted != generation) {
      finish(id)
      return
    }
    taskId = id
  }

  /**
   * Returns false and leaves the task running unless the ticket matches the current one.
   */
  fun complete(ticket: String): Boolean {
    val id = taskId ?: return false
    if (workId != ticket) return false
    taskId = null
    workId = null
    finishCompleted(id)
    return true
  }

  /**
   * Clears the state without calling any callback, and only when id is the current task.
   */
  fun completed(id: Int) {
    if (taskId == id) {
      taskId = null
      workId = null
    }
  }

  fun cancel() {
    generation++
    val id = taskId
    taskId = null
    workId = null
    if (id != null) finish(id)
  }
}
