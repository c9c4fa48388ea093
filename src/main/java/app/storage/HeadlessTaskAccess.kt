/*
 * Exposes the headless JS task registry of one React context: forContext looks up that context's
 * HeadlessJsTaskContext, and each instance forwards listener registration, task start (returning
 * its id) and task finish to it.
 */
package app.storage

import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

/** The headless JS tasks of one React context (React Native's HeadlessJsTaskContext). */
class HeadlessTaskAccess private constructor(private val tasks: HeadlessJsTaskContext) {
  fun addListener(listener: HeadlessJsTaskEventListener) = tasks.addTaskEventListener(listener)

  fun startTask(config: HeadlessJsTaskConfig): Int = tasks.startTask(config)

  fun finishTask(taskId: Int) = tasks.finishTask(taskId)

  companion object {
    @JvmStatic
    fun forContext(context: ReactContext) = HeadlessTaskAccess(HeadlessJsTaskContext.getInstance(context))
  }
}
