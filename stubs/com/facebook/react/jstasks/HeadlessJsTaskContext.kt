/* Stand-in for React Native's headless-task registry of one React context (react-android): starts a task under a new id
 * on the JS side (AppRegistry.startHeadlessTask, which the start command plays), keeps it active until it is finished or
 * its timeout runs out, and tells the listeners. */
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.appregistry.AppRegistry
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

class HeadlessJsTaskContext private constructor(private val reactContext: ReactContext) {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
  private val active = HashMap<Int, Runnable?>()
  private val main = Handler(Looper.getMainLooper())
  private var lastId = 0

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.add(listener)
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners.remove(listener)
  }

  fun startTask(config: HeadlessJsTaskConfig): Int {
    val taskId = synchronized(this) {
      val taskId = ++lastId
      val timeout = if (config.timeout > 0) Runnable { finishTask(taskId) }.also { main.postDelayed(it, config.timeout) } else null
      active[taskId] = timeout
      taskId
    }
    listeners.forEach { it.onHeadlessJsTaskStart(taskId) }
    reactContext.getJSModule(AppRegistry::class.java)?.startHeadlessTask(taskId, config.taskKey, config.data as WritableMap)
    return taskId
  }

  @Synchronized
  fun finishTask(taskId: Int) {
    check(active.containsKey(taskId)) { "Tried to finish non-existent task with id $taskId." }
    active.remove(taskId)?.let(main::removeCallbacks)
    main.post { listeners.forEach { it.onHeadlessJsTaskFinish(taskId) } }
  }

  @Synchronized
  fun isTaskRunning(taskId: Int): Boolean = active.containsKey(taskId)

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    @Synchronized
    fun getInstance(context: ReactContext): HeadlessJsTaskContext = instances.getOrPut(context) { HeadlessJsTaskContext(context) }
  }
}
