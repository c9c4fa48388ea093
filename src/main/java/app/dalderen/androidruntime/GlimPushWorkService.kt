/*
 * Runs push wake-up requests as React Native headless JS tasks named "GlimPushReception" inside a
 * foreground service, with a hidden, silent notification keeping the process alive. A request
 * passes through onStartCommand for validation, then add, which waits for a React context from the
 * bridgeless host or the legacy instance manager, then start, which hands the task to
 * HeadlessTaskAccess. Only one work per kind is started from an intent; a later request of the
 * same kind waits in pending until completeWork promotes it. State is changed on the main-thread
 * handler, one deadline runnable expires work at the earliest expiry, and requests whose work
 * fails go to GlimReceptionWorker.
 */
package app.dalderen.androidruntime

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.jstasks.NoRetryPolicy
import app.storage.HeadlessTaskAccess
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.facebook.react.ReactInstanceEventListener
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class GlimPushWorkService : HeadlessJsTaskService() {
  /**
   * expiresAt is in epoch milliseconds, compared against System.currentTimeMillis().
   */
  data class Request(val session: String, val kind: String, val expiresAt: Long)
  /**
   * id is a dashless UUID sent to JS as workId and accepted back as the complete() ticket; a
   * non-null taskId means the headless task has started; cleanupStart detaches the readiness
   * listener and cancels any pending startup check.
   */
  data class Work(
    val id: String,
    val request: Request,
    var taskId: Int? = null,
    var cleanupStart: (() -> Unit)? = null
  )
  companion object {
    /**
     * Holds the latest expiry across active and pending requests, recomputed by scheduleDeadline
     * and reset to 0 when the current instance ends.
     */
    @Volatile var authorizedUntil: Long = 0L
      private set
    @Volatile private var diagnosticCallUntil: Long = 0L
    @Volatile private var current: GlimPushWorkService? = null
    /**
     * True only while a "call" work is active and its expiry is still ahead.
     */
    internal fun callDiagnosticsAllowed(): Boolean =
      diagnosticCallUntil > System.currentTimeMillis()
    /**
     * Posts to the main looper so the maps are only touched there; an unknown ticket or no live
     * service does nothing.
     */
    fun complete(ticket: String) {
      Handler(Looper.getMainLooper()).post {
        current?.completeWork(ticket)
      }
    }
  }
  private val handler = Handler(Looper.getMainLooper())
  private val active = LinkedHashMap<String, Work>()
  private val pending = LinkedHashMap<String, Request>()
  /**
   * stopSelf with the latest id does not stop the service if a newer start has arrived since.
   */
  private var latestStartId = 0
  private var foregroundStarted = false
  private var destroyed = false
  private val deadline = Runnable { expire() }
  /**
   * Runs the blocking waits on the host start promise so the main thread is never blocked.
   */
  private val startupChecks = Executors.newFixedThreadPool(3)

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val session = intent?.getStringExtra("session") ?: return START_NOT_STICKY
    val kind = intent.getStringExtra("kind") ?: "call"
    val expiresAt = intent.getLongExtra("expiresAt", 0L)
    val now = System.currentTimeMillis()
    // Accepts only a 32-character lowercase hex session, a known kind and an expiry within the
    // next minute; with now = 1000, expiresAt 61000 passes and 61001 is rejected.
    if (
      destroyed ||
      !Regex("[a-f0-9]{32}").matches(session) ||
      kind !in listOf("call", "message", "group") ||
      expiresAt <= now ||
      expiresAt > now + 60_000
    ) {
      latestStartId = startId
      // A rejected intent stops the service only when nothing is running.
      if (active.isEmpty()) stopSelf(startId)
      return START_NOT_STICKY
    }
    latestStartId = startId
    if (!foregroundStarted) {
      // current is set before any work is added, because valid() requires this instance to be
      // current.
      current = this
      ReceptionTrace.mark("push-native-start")
      try {
        AndroidRuntimeState.channels(this)
        val notification = NotificationCompat.Builder(this, "glim-native-connection-v1")
          .setSmallIcon(android.R.drawable.sym_call_incoming)
          .setContentTitle("Glim")
          .setVisibility(NotificationCompat.VISIBILITY_SECRET)
          .setLocalOnly(true)
          .setPriority(NotificationCompat.PRIORITY_LOW)
          .setOnlyAlertOnce(true)
          .setShowWhen(false)
          .setOngoing(true)
          .setSilent(true)
          .build()
        startForeground(18802, notification)
        foregroundStarted = true
      } catch (_: Throwable) {
        ReceptionTrace.mark("push-fgs-failed")
        // Without a foreground service the request is handed to the background worker instead.
        fallback(Request(session, kind, expiresAt))
        if (current === this) {
          current = null
          authorizedUntil = 0L
          diagnosticCallUntil = 0L
        }
        stopSelf(startId)
        return START_NOT_STICKY
      }
    }
    // Caps the lifetime at 45 s; with now = 0 and expiresAt = 60000, the request expires at 45000.
    val request = Request(session, kind, minOf(expiresAt, now + 45_000))
    val running = active.values.firstOrNull { it.request.kind == kind }
    if (running != null) {
      // A repeat call for the same session is dropped; a call for another session is queued unless
      // that session is already queued; a message or group request replaces whatever is queued for
      // its kind.
      if (
        kind != "call" ||
        running.request.session != session
      ) {
        if (kind == "call") {
          val queued = pending[kind]
          if (queued?.session != session) pending[kind] = request
        } else pending[kind] = request
      }
      // Also refreshes authorizedUntil so it covers a newly queued request.
      scheduleDeadline()
      return START_NOT_STICKY
    }
    add(request)
    scheduleDeadline()
    return START_NOT_STICKY
  }

  private fun add(request: Request) {
    if (destroyed || request.expiresAt <= System.currentTimeMillis()) return
    val work = Work(UUID.randomUUID().toString().replace("-", ""), request)
    active[work.id] = work
    scheduleDeadline()
    try {
      // The wake lock is taken before any waiting, so the CPU stays awake while React starts.
      HeadlessJsTaskService.acquireWakeLockNow(this)
      val context = reactContext
      if (context != null) {
        start(work, context)
        return
      }
      if (ReactNativeFeatureFlags.enableBridgelessArchitecture()) {
        val host = reactHost ?: error("Required value was null.")
        var startupCheck: Future<*>? = null
        val listener = object : ReactInstanceEventListener {
          override fun onReactContextInitialized(context: ReactContext) {
            handler.post {
              work.cleanupStart?.invoke()
              work.cleanupStart = null
              if (valid(work)) start(work, context)
            }
          }
        }
        work.cleanupStart = {
          host.removeReactInstanceEventListener(listener)
          startupCheck?.cancel(true)
        }
        host.addReactInstanceEventListener(listener)
        val promise = host.start()
        // If a context already exists, the work starts at once and the listener is removed.
        host.currentReactContext?.let { context ->
          work.cleanupStart?.invoke()
          work.cleanupStart = null
          if (valid(work)) start(work, context)
        }
        // Nothing more to wait for if the task started or the work is no longer valid.
        if (!valid(work) || work.taskId != null) return
        // Wait for the host off the main thread, then retry the start on it.
        startupCheck = startupChecks.submit {
          val finished = try {
            // Waits for the remaining lifetime, clamped to 1–10000 ms: 3500 ms left gives 3500,
            // 25000 ms left gives 10000.
            promise.waitForCompletion(
              (work.request.expiresAt - System.currentTimeMillis())
                .coerceAtMost(10_000L).coerceAtLeast(1L),
              TimeUnit.MILLISECONDS
            )
          } catch (_: InterruptedException) {
            // Interruption comes from cancel(true) or shutdownNow, so nothing is posted.
            return@submit
          } catch (_: Exception) {
            false
          }
          handler.post {
            if (!valid(work) || work.taskId != null) return@post
            val ready = host.currentReactContext
            // A call whose wait timed out without a context stays active, so the listener or the
            // deadline can still settle it; other kinds fail.
            if (!promise.isFaulted() && !promise.isCancelled() && ready != null) {
              work.cleanupStart?.invoke()
              work.cleanupStart = null
              start(work, ready)
            } else if (
              finished ||
              promise.isFaulted() ||
              promise.isCancelled() ||
              work.request.kind != "call"
            ) {
              failWork(work)
            }
          }
        }
        return
      }
      // Legacy path through the instance manager, without a startup timeout.
      val manager = reactNativeHost.reactInstanceManager
      val listener = object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          handler.post {
            work.cleanupStart?.invoke()
            work.cleanupStart = null
            if (valid(work)) start(work, context)
          }
        }
      }
      work.cleanupStart = {
        manager.removeReactInstanceEventListener(listener)
      }
      manager.addReactInstanceEventListener(listener)
      manager.createReactContextInBackground()
      manager.currentReactContext?.let { context ->
        work.cleanupStart?.invoke()
        work.cleanupStart = null
        if (valid(work)) start(work, context)
      }
    } catch (_: Throwable) {
      failWork(work)
    }
  }

  private fun start(work: Work, context: ReactContext) {
    // This guard makes the listener and immediate-context paths start a work at most once.
    if (!valid(work) || work.taskId != null) return
    try {
      val tasks = HeadlessTaskAccess.forContext(context)
      // Registers this service so onHeadlessJsTaskFinish hears when the task ends.
      tasks.addListener(this)
      work.taskId = tasks.startTask(
        HeadlessJsTaskConfig(
          "GlimPushReception",
          Arguments.createMap().apply {
            putString("session", work.request.session)
            putString("kind", work.request.kind)
            putString("workId", work.id)
            putDouble("expiresAt", work.request.expiresAt.toDouble())
          },
          (work.request.expiresAt - System.currentTimeMillis())
            .coerceAtMost(40_000).coerceAtLeast(1L),
          true,
          NoRetryPolicy.INSTANCE
        )
      )
    } catch (_: Throwable) {
      failWork(work)
    }
  }

  /**
   * Identity checks reject works replaced, completed or owned by an older service instance.
   */
  private fun valid(work: Work) =
    !destroyed && current === this && active[work.id] === work &&
      work.request.expiresAt > System.currentTimeMillis()

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    active.values.firstOrNull { it.taskId == taskId }?.let { completeWork(it.id) }
  }

  private fun completeWork(ticket: String) {
    // Removing first makes repeated completion of the same ticket a no-op.
    val work = active.remove(ticket) ?: return
    work.cleanupStart?.invoke()
    work.cleanupStart = null
    val queued = pending.remove(work.request.kind)
    // The queued request of the same kind becomes active only after the finished one is removed.
    if (queued != null && queued.expiresAt > System.currentTimeMillis()) add(queued)
    work.taskId?.let { taskId ->
      reactContext?.let { owner ->
        runCatching { HeadlessTaskAccess.forContext(owner).finishTask(taskId) }
      }
    }
    scheduleDeadline()
    // Once the last work ends, the notification is removed and the service stops unless a newer
    // start arrived.
    if (active.isEmpty()) {
      foregroundStarted = false
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf(latestStartId)
    }
  }

  private fun expire() {
    val now = System.currentTimeMillis()
    // Expired queued requests are dropped silently, with no fallback.
    pending.entries.removeAll { it.value.expiresAt <= now }
    val expiredWorks = active.values.filter { it.request.expiresAt <= now }.map { it.id }
    expiredWorks.forEach(::completeWork)
    scheduleDeadline()
  }

  private fun failWork(work: Work) {
    // Prevents a second fallback for a work already completed or replaced.
    if (active[work.id] !== work) return
    ReceptionTrace.mark("push-task-failed")
    fallback(work.request)
    completeWork(work.id)
  }

  private fun fallback(request: Request) {
    // Expired requests are not handed on.
    if (request.expiresAt <= System.currentTimeMillis()) return
    runCatching {
      GlimReceptionWorker.enqueue(
        this, request.session, request.kind, request.expiresAt
      )
    }
  }

  private fun scheduleDeadline() {
    handler.removeCallbacks(deadline)
    authorizedUntil = maxOf(
      active.values.maxOfOrNull { it.request.expiresAt } ?: 0L,
      pending.values.maxOfOrNull { it.expiresAt } ?: 0L
    )
    diagnosticCallUntil = active.values
      .filter { it.request.kind == "call" }
      .maxOfOrNull { it.request.expiresAt } ?: 0L
    // The deadline fires at the earliest expiry among running works.
    val next = active.values.minOfOrNull { it.request.expiresAt } ?: return
    handler.postDelayed(deadline, (next - System.currentTimeMillis()).coerceAtLeast(1L))
  }

  override fun onDestroy() {
    // Set first so valid() rejects any callback still queued on the handler.
    destroyed = true
    ReceptionTrace.mark("push-native-finish")
    handler.removeCallbacks(deadline)
    pending.clear()
    // Interrupts blocked startup waits, so they post nothing afterwards.
    startupChecks.shutdownNow()
    val cancels = active.values.toList()
    active.clear()
    cancels.forEach { work ->
      work.cleanupStart?.invoke()
      work.taskId?.let { taskId ->
        reactContext?.let { runCatching { HeadlessTaskAccess.forContext(it).finishTask(taskId) } }
      }
    }
    // Static state is cleared only if a newer instance has not taken over.
    if (current === this) {
      current = null
      authorizedUntil = 0L
      diagnosticCallUntil = 0L
    }
    AndroidRuntimeState.pauseIdleService()
    super.onDestroy()
  }
}
