/*
 * Connects a ReceptionWorkScope to React Native headless JS tasks, starting a "GlimReception" task
 * for a work id only while the React context is alive but not resumed and the runtime service is
 * ready for the current config. Each public entry point reposts itself to the main looper before
 * touching the scope. Every started task may hold a signal lease from the service and has a 9.5 s
 * watchdog ahead of its 10 s timeout. Finish events from HeadlessJsTaskContext and the scope's
 * finish callbacks release the lease and the watchdog. close must be called to cancel the scope
 * and detach the listener.
 */
package app.dalderen.androidruntime

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.jstasks.NoRetryPolicy
import com.facebook.proguard.annotations.DoNotStrip
import java.lang.ref.WeakReference

/**
 * Runs reception work as headless JS tasks while the app is not in the foreground.
 */
class AndroidReceptionWork(
    context: ReactContext,
    private val onCancelled: (workId: String) -> Unit = {},
) : HeadlessJsTaskEventListener {

    fun close() {
        // closed is set first, on any thread, so that request and complete calls that race with
        // close stop doing work before the main-thread teardown runs.
        closed = true
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { close() }
            return
        }
        scope.cancel()
        removeWatchdog()
        releaseSignalLease()
        react.get()?.let { context ->
            HeadlessJsTaskContext.getInstance(context).removeTaskEventListener(this)
        }
        react.clear()
    }

    // The flag is volatile because close writes it from any thread and the scope's readiness check
    // reads it.
    @Volatile
    private var closed = false
    private val react = WeakReference(context)
    private val handler = Handler(Looper.getMainLooper())
    // Maps headless task ids to work ids. The watchdog uses it to confirm that its task is still
    // current, and finish uses it to report which work was cancelled.
    private val taskWorkIds = mutableMapOf<Int, String>()
    private var watchdog: Runnable? = null
    private var signalLease: Pair<GlimBackgroundService, Long>? = null
    private val scope: ReceptionWorkScope = ReceptionWorkScope(
        {
            val context = react.get()
            val config = AndroidRuntimeState.config
            !closed &&
                context != null &&
                context.hasActiveReactInstance() &&
                context.lifecycleState != LifecycleState.RESUMED &&
                config != null &&
                AndroidRuntimeState.service?.isReadyFor(config) == true
        },
        { workId ->
            val context = react.get()
                ?: error("Existing React context required")
            val service = AndroidRuntimeState.service
            if (service != null) {
                // The lease is requested for the same 10000 ms as the task timeout; a null lease
                // simply means none is tracked.
                val lease = service.holdSignalWork(10000L)
                if (lease != null) {
                    signalLease = service to lease
                }
            }
            ReceptionTrace.mark("headless-start")
            val data = Arguments.createMap()
            data.putString("workId", workId)
            val taskId = try {
                HeadlessJsTaskContext.getInstance(context).startTask(
                    // Allowed to run while the app is in the foreground.
                    HeadlessJsTaskConfig("GlimReception", data, 10000L, true, NoRetryPolicy.INSTANCE),
                )
            } catch (error: Throwable) {
                // If startTask throws, the lease taken above is released before rethrowing, so it
                // is not left held without a task.
                releaseSignalLease()
                throw error
            }
            taskWorkIds[taskId] = workId
            // Cancels the task shortly before its timeout if it is still the current one.
            val deadline = Runnable {
                // This check keeps a stale watchdog from cancelling a newer task or a task whose
                // entry was already removed.
                if (scope.taskId == taskId && taskWorkIds[taskId] == workId) {
                    cancel()
                }
            }
            watchdog = deadline
            // The watchdog fires at 9500 ms, which is 500 ms before the 10000 ms timeout in the
            // task config.
            handler.postDelayed(deadline, 9500L)
            taskId
        },
        { taskId -> finish(taskId, true) },
        { taskId -> finish(taskId, false) },
    )

    init {
        // Registers for task start and finish events; close removes the registration.
        HeadlessJsTaskContext.getInstance(context).addTaskEventListener(this)
    }

    fun request() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { request() }
            return
        }
        if (closed) {
            return
        }
        // A failure from scope.request is only traced, so callers of request never see it.
        val requestFailure = runCatching { scope.request() }.exceptionOrNull()
        if (requestFailure != null) {
            ReceptionTrace.mark("headless-failed")
        }
    }

    fun cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { cancel() }
            return
        }
        scope.cancel()
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        taskWorkIds.remove(taskId)
        // For a finish event of a task that is not the scope's current one, only the map entry is
        // cleared.
        if (scope.taskId != taskId) {
            return
        }
        removeWatchdog()
        releaseSignalLease()
        scope.completed(taskId)
        ReceptionTrace.mark("headless-finish")
    }

    // Best-effort JS cleanup; failures are swallowed.
    private fun finish(taskId: Int, cancelJs: Boolean) {
        // Removing the entry first means a pending watchdog or a later finish event no longer
        // matches this task.
        val workId = taskWorkIds.remove(taskId)
        removeWatchdog()
        releaseSignalLease()
        // The third scope callback passes true and the fourth passes false; only the true path
        // reports the work id and asks JS to cancel the task.
        if (cancelJs && workId != null) {
            ReceptionTrace.mark("headless-cancelled")
            runCatching { onCancelled(workId) }
        }
        react.get()?.let { context ->
            if (cancelJs && context.hasActiveReactInstance()) {
                runCatching {
                    // Each JS call is wrapped in runCatching so that a bridge failure does not
                    // skip finishTask below.
                    context.getJSModule(AppRegistry::class.java)
                        ?.cancelHeadlessTask(taskId, "GlimReception")
                }
            }
            runCatching {
                HeadlessJsTaskContext.getInstance(context).finishTask(taskId)
            }
        }
        ReceptionTrace.mark("headless-finish")
    }

    private fun removeWatchdog() {
        // Removing the posted runnable keeps a late watchdog from cancelling after the task has
        // already ended.
        watchdog?.let(handler::removeCallbacks)
        watchdog = null
    }

    private fun releaseSignalLease() {
        val lease = signalLease
        // The field is cleared before completing, so repeated calls from finish and close return
        // the lease at most once.
        signalLease = null
        lease?.let { (service, leaseId) ->
            service.completeSignalWork(leaseId)
        }
    }

    fun complete(workId: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { complete(workId) }
            return
        }
        if (!closed) {
            scope.complete(workId)
        }
    }

    // DoNotStrip keeps this interface through shrinking, because getJSModule resolves it at
    // runtime.
    @DoNotStrip
    fun interface AppRegistry : JavaScriptModule {
        fun cancelHeadlessTask(taskId: Int, taskKey: String)
    }
}
