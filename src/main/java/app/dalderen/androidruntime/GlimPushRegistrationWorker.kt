/*
 * Runs a push registration as a WorkManager job that starts the React host and hands the work to a
 * headless JS task, then waits for JS to report back. enqueue stores a fresh pending ticket and
 * resets the attempt count under ticketLock. The worker clears both only when JS reports success
 * and the ticket it read at start is still the stored one. While running, the worker is published
 * in current so that allowed and complete can match it by workId. doWork blocks on the finished
 * latch, and every exit path tears down the JS task through cancelTask on the main thread.
 */
package app.dalderen.androidruntime

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.proguard.annotations.DoNotStrip
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs one push registration attempt as a headless JS task. The pending ticket and the attempt count
 * are kept in private shared preferences.
 */
class GlimPushRegistrationWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  /**
   * Random hex id passed to the JS task; allowed and complete ignore any id that does not match
   * the running worker's.
   */
  private val workId = UUID.randomUUID().toString().replace("-", "")
  /**
   * Released once by complete, by onStopped, or by doWorkOnMain when no task is started, so doWork
   * stops waiting early.
   */
  private val finished = CountDownLatch(1)
  private var attempts = 0

  private var context: ReactContext? = null
  /**
   * Written by complete on the caller's thread and read by doWork after the latch, hence volatile.
   */
  @Volatile private var success = false
  private var taskId: Int? = null

  /**
   * Runs on the main thread, where taskId and context are set, and clears both first so a repeated
   * call finds nothing to cancel. The JS-side cancel needs a live React instance, finishing the
   * task in HeadlessJsTaskContext is tried regardless, and failures of either are swallowed.
   */
  private fun cancelTask() {
    main.post {
      val currentContext = context
      val task = taskId

      taskId = null
      context = null
      if (currentContext != null && task != null) {
        if (currentContext.hasActiveReactInstance()) {
          runCatching {
            currentContext.getJSModule(AppRegistry::class.java)?.cancelHeadlessTask(
              task,
              "GlimPushRegistration",
            )
          }
        }
        runCatching {
          HeadlessJsTaskContext.getInstance(currentContext).finishTask(task)
        }
      }
    }
  }

  private fun prefs(): SharedPreferences {
    return applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }

  private fun pending(): Boolean {
    return prefs().getString("pending", null) != null
  }

  override fun doWork(): Result {
    var ticket = ""
    synchronized(ticketLock) {
      // No pending ticket means enqueue never ran or cancel cleared it, so there is nothing to do.
      ticket = prefs().getString("pending", null) ?: return Result.success()
      attempts = prefs().getInt("attempts", 0)
      // commit writes synchronously, so the count survives even if the process dies during this
      // run.
      prefs().edit().putInt("attempts", attempts + 1).commit()
    }
    // Runs read stored counts 0, 1, 2 and 3; a fifth run reads 4 and fails without starting React.
    // Startup retries also raise the count, so they are bounded too.
    if (attempts >= 4) {
      return Result.failure()
    }

    current = this
    return try {
      val host = (applicationContext as? ReactApplication)?.reactHost ?: return Result.failure()
      val startup = host.start()
      val started =
        startup.waitForCompletion(10, TimeUnit.SECONDS) &&
          !startup.isFaulted() &&
          !startup.isCancelled() &&
          !isStopped
      if (!started) {
        return Result.retry()
      }

      val reactContext = host.currentReactContext ?: return Result.retry()
      main.post {
        doWorkOnMain(reactContext)
      }
      // 35 seconds leaves a margin over the 30 second JS task timeout.
      if (!finished.await(35, TimeUnit.SECONDS) || isStopped) {
        return Result.retry()
      }
      synchronized(ticketLock) {
        if (success) {
          // A changed ticket means enqueue ran during this attempt, so the new ticket and its
          // reset count are left for a later run.
          if (prefs().getString("pending", null) != ticket) {
            return Result.retry()
          }
          prefs().edit().remove("pending").remove("attempts").commit()
          Result.success()
        } else if (attempts < 3) {
          Result.retry()
        } else {
          Result.failure()
        }
      }
    } catch (error: Exception) {
      if (attempts < 3) {
        Result.retry()
      } else {
        Result.failure()
      }
    } finally {
      cancelTask()
      if (current === this) {
        current = null
      }
    }
  }

  override fun onStopped() {
    cancelTask()
    finished.countDown()
  }

  private fun doWorkOnMain(context: ReactContext) {
    if (isStopped || !pending()) {
      finished.countDown()
      return
    }

    this.context = context
    runCatching {
      taskId =
        HeadlessJsTaskContext.getInstance(context).startTask(
          HeadlessJsTaskConfig(
            "GlimPushRegistration",
            Arguments.createMap().apply {
              putString("workId", workId)
            },
            30_000,
            true,
          ),
        )
    }.onFailure {
      finished.countDown()
    }
  }

  @DoNotStrip
  interface AppRegistry : JavaScriptModule {
    fun cancelHeadlessTask(taskId: Int, taskKey: String)
  }

  companion object {
    private const val PREFS = "glim-push-registration-work"
    private const val NAME = "glim-push-registration"
    private val main = Handler(Looper.getMainLooper())

    @Volatile private var current: GlimPushRegistrationWorker? = null
    private val ticketLock = Any()

    fun enqueue(context: Context) {
      synchronized(ticketLock) {
        context
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString("pending", UUID.randomUUID().toString().replace("-", ""))
          .putInt("attempts", 0)
          .commit()
      }

      val request =
        OneTimeWorkRequestBuilder<GlimPushRegistrationWorker>()
          .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
          .build()
      // APPEND_OR_REPLACE chains this request after unfinished work of the same name, or starts
      // fresh if that work already failed or was cancelled.
      WorkManager
        .getInstance(context)
        .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    fun allowed(id: String): Boolean {
      // True only while the matching worker is running, not stopped, and a ticket is still
      // pending.
      return current?.takeIf { it.workId == id && !it.isStopped }?.pending() == true
    }

    fun complete(id: String, success: Boolean) {
      current?.takeIf { it.workId == id }?.let { worker ->
        worker.success = success
        worker.finished.countDown()
      }
    }

    /**
     * Clearing the ticket first makes a worker finishing afterwards retry on the ticket mismatch,
     * and any later run return success at once.
     */
    fun cancel(context: Context) {
      synchronized(ticketLock) {
        context
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .remove("pending")
          .remove("attempts")
          .commit()
      }
      WorkManager.getInstance(context).cancelUniqueWork(NAME)
      current?.cancelTask()
    }
  }
}
