/*
 * Runs a short, bounded window in which a pending delivery record, stored per kind in shared
 * preferences, is handed to a headless React Native JS task. enqueue writes the session, the
 * expiry, a fresh epoch and an attempt counter, then schedules unique work. doWork reloads and
 * checks that record, registers the worker in active, and runFallback starts the JS task and
 * blocks on a latch. JS-side calls into the companion (bindConfiguration, notifyCallPreview,
 * complete) find the worker by workId and act only while authorized() holds. complete, onStopped
 * and cancel close authorization and release the latch, after which the finally in doWork tears
 * the task down.
 */
package app.dalderen.androidruntime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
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
import com.facebook.react.jstasks.NoRetryPolicy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class GlimReceptionWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  /**
   * A random UUID without dashes (32 hex chars), passed to JS and used as the key in active so
   * companion calls can find this worker.
   */
  private val workId = UUID.randomUUID().toString().replace("-", "")
  /**
   * Released by complete, onStopped, cancel or a failed task start; runFallback waits on it for
   * the rest of the window.
   */
  private val finished = CountDownLatch(1)
  /**
   * Set in doWork before registration and cleared by closeAuthorization; other threads read it
   * through authorized().
   */
  @Volatile private var open = false
  /**
   * The context and id of the started headless task, written and consumed only in runnables posted
   * to the main looper.
   */
  private var context: ReactContext? = null
  private var taskId: Int? = null
  private var kind = ""
  private var session = ""
  /**
   * The expiry loaded from preferences; until is this value capped at 30 s after doWork begins.
   */
  private var expiresAt = 0L
  private var until = 0L
  /**
   * The attempt count as read before doWork increments the stored one, so the first run sees 0.
   */
  private var attempts = 0
  /**
   * owner and scope are set by bindConfiguration; success is set by complete.
   */
  @Volatile private var owner = ""
  @Volatile private var success = false
  @Volatile private var scope: BackgroundConfig? = null

  private fun prefs(): SharedPreferences = applicationContext.getSharedPreferences(PREFS, 0)
  /**
   * True only while the window is open, WorkManager has not stopped the work, both deadlines lie
   * ahead and some epoch for this kind is still stored; cancel clearing the preferences therefore
   * revokes it at once.
   */
  private fun authorized(): Boolean = open &&
    !isStopped &&
    until > System.currentTimeMillis() &&
    expiresAt > System.currentTimeMillis() &&
    prefs().getString("$kind.epoch", null) != null

  private fun closeAuthorization() {
    open = false
    // Each close posts a ready wake event on the main thread, including repeated closes from
    // complete and from the finally in doWork.
    main.post { AndroidRuntimeState.emit("wake", mapOf("topic" to "ready")) }
  }

  private fun cancelTask(cancelJs: Boolean) {
    // Runs on the main thread so it sees the context and taskId that runFallback's posted block
    // wrote; clearing them first makes a second call do nothing.
    main.post {
      val ready = context
      val created = taskId
      taskId = null
      context = null
      if (ready != null && created != null) {
        // Asking JS to cancel is skipped after a successful run; finishTask is called either way,
        // and errors from both are ignored.
        if (cancelJs && ready.hasActiveReactInstance()) runCatching {
          ready.getJSModule(AppRegistry::class.java)?.cancelHeadlessTask(
            created,
            "GlimReceptionFallback",
          )
        }
        runCatching { HeadlessJsTaskContext.getInstance(ready).finishTask(created) }
      }
    }
  }

  private fun clearPending(epoch: String) {
    synchronized(lock) {
      // Removes the record only if its epoch is still the one this run loaded; an enqueue made in
      // the meantime wrote a new epoch, and that record is kept.
      if (prefs().getString("$kind.epoch", null) == epoch) {
        prefs()
          .edit()
          .remove("$kind.epoch")
          .remove("$kind.session")
          .remove("$kind.expires")
          .remove("$kind.attempts")
          .commit()
      }
    }
  }

  /**
   * Retries while the delivery has not expired and fewer than two earlier runs happened: with
   * attempts 0 or 1 it retries, and at 2 it clears the record and reports success so WorkManager
   * schedules no further run.
   */
  private fun retryOrExpire(epoch: String): Result = if (expiresAt > System.currentTimeMillis() && attempts < 2) {
    Result.retry()
  } else {
    clearPending(epoch)
    Result.success()
  }

  /** Starts the headless JS task and waits until it reports completion or the window closes. */
  private fun runFallback(epoch: String): Result { return try {
    val reactHost = (applicationContext as? ReactApplication)?.reactHost
      ?: return Result.failure()
    // Waits for React startup for at most 10 s and never past until, with a 1 ms floor so a passed
    // deadline still gives a positive timeout.
    val startFuture = reactHost.start()
    if (!startFuture.waitForCompletion(
        max(1L, minOf(10_000L, until - System.currentTimeMillis())),
        TimeUnit.MILLISECONDS,
      ) ||
      startFuture.isFaulted() ||
      startFuture.isCancelled() ||
      !authorized()
    ) {
      return retryOrExpire(epoch)
    }
    val ready = reactHost.currentReactContext ?: return retryOrExpire(epoch)
    // The task is started on the main thread, and authorization is checked again there because
    // time passed while posting. Any early exit counts down the latch, so the wait below ends
    // without success.
    main.post {
      if (!authorized()) {
        finished.countDown()
        return@post
      }
      context = ready
      runCatching {
        val tasks = HeadlessJsTaskContext.getInstance(ready)
        val data = Arguments.createMap().apply {
          putString("workId", workId)
          putString("session", session)
          putString("kind", kind)
          putDouble("expiresAt", until.toDouble())
        }
        // The task timeout is the remaining window, and NoRetryPolicy keeps the headless task from
        // being rerun.
        taskId = tasks.startTask(
          HeadlessJsTaskConfig(
            "GlimReceptionFallback",
            data,
            max(1L, until - System.currentTimeMillis()),
            true,
            NoRetryPolicy.INSTANCE,
          ),
        )
      }.onFailure { finished.countDown() }
    }
    // The run succeeds only when complete(workId, true) released the latch before the window ended
    // and the work was not stopped; a timeout, a stop or a false result goes to retryOrExpire.
    if (!finished.await(max(1L, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS) ||
      isStopped ||
      !success
    ) {
      return retryOrExpire(epoch)
    }
    synchronized(lock) {
      // A different epoch means enqueue replaced the record during the run, so the newer delivery
      // is retried instead of cleared.
      if (prefs().getString("$kind.epoch", null) != epoch) return Result.retry()
      clearPending(epoch)
    }
    Result.success()
  } catch (e: Exception) {
    // Any exception, including one from React host startup, is handled like a timeout.
    retryOrExpire(epoch)
  } }

  override fun doWork(): Result {
    val epoch: String
    kind = inputData.getString("kind") ?: return Result.failure()
    if (kind !in kinds) return Result.failure()
    synchronized(lock) {
      // With no epoch nothing is pending (already cleared or cancelled), so the work ends
      // successfully; a missing session while an epoch exists fails instead.
      epoch = prefs().getString("$kind.epoch", null) ?: return Result.success()
      session = prefs().getString("$kind.session", null) ?: return Result.failure()
      expiresAt = prefs().getLong("$kind.expires", 0)
      attempts = prefs().getInt("$kind.attempts", 0)
      // The counter is written with commit inside the lock so the increment is stored before the
      // run goes on.
      prefs().edit().putInt("$kind.attempts", attempts + 1).commit()
    }
    val now = System.currentTimeMillis()
    // Checks the same limits as enqueue plus the attempt cap; an invalid or exhausted record is
    // dropped and reported as success so it is not retried.
    if (!session.matches(Regex("[a-f0-9]{32}")) ||
      expiresAt !in (now + 1)..(now + 60_000) ||
      attempts >= 3 ||
      !AndroidRuntimeState.notificationsAllowed(applicationContext)
    ) {
      clearPending(epoch)
      return Result.success()
    }
    // Started at t with expiry t+50 s, until is t+30 s; with expiry t+12 s, until is t+12 s.
    until = minOf(expiresAt, now + 30_000)
    open = true
    // Registered only after open is set, so companion lookups never find a worker whose window has
    // not opened.
    active[workId] = this
    try {
      return runFallback(epoch)
    } finally {
      closeAuthorization()
      // The JS side is cancelled only when the run did not succeed; removal by value drops only
      // this instance's entry.
      cancelTask(!success)
      active.remove(workId, this)
    }
  }

  /**
   * Releasing the latch ends runFallback's wait, and isStopped then sends the result through
   * retryOrExpire.
   */
  override fun onStopped() {
    closeAuthorization()
    cancelTask(true)
    finished.countDown()
  }

  /**
   * A JS module that cancelTask uses to cancel a headless task by id and key.
   */
  @DoNotStrip
  interface AppRegistry : JavaScriptModule { fun cancelHeadlessTask(taskId: Int, taskKey: String) }

  companion object {
    private const val PREFS = "glim-reception-fallback"
    /**
     * The accepted kinds; each has its own preference keys and its own unique work name.
     */
    private val kinds = listOf("call", "message", "group")
    /**
     * Guards every read-modify-write of the preferences across workers, enqueue and cancel.
     */
    private val lock = Any()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Workers currently inside doWork, keyed by workId.
     */
    private val active = ConcurrentHashMap<String, GlimReceptionWorker>()
    /**
     * Sessions that have a posted call preview, mapped to their owner.
     */
    private val previews = ConcurrentHashMap<String, String>()
    /**
     * The same session always gives the same id, which serves as both the notification id and the
     * PendingIntent request code, so a repeated preview replaces the earlier one.
     */
    private fun previewId(session: String): Int = session.hashCode() xor 0x4A400000

    /**
     * True if any running worker bound to this owner through bindConfiguration is still
     * authorized.
     */
    fun activeFor(owner: String): Boolean = active.values.any { it.owner == owner && it.authorized() }

    fun allowed(workId: String): Boolean = active[workId]?.authorized() == true

    fun bindConfiguration(
      workId: String,
      config: BackgroundConfig,
    ): Boolean {
      val worker = active[workId] ?: return false
      // The owner must be 64 lowercase hex characters.
      if (!worker.authorized() || !config.owner.matches(Regex("[a-f0-9]{64}"))) {
        return false
      }
      val existing = worker.scope
      // The first bind fixes owner, url and token; later binds succeed only with identical values.
      if (existing != null &&
        (
          existing.owner != config.owner ||
            existing.url != config.url ||
            existing.token != config.token
          )
      ) {
        return false
      }
      worker.scope = config
      worker.owner = config.owner
      return true
    }

    fun complete(workId: String, success: Boolean) {
      val worker = active[workId] ?: return
      worker.success = success
      // Authorization closes before the latch is released, so no further JS call is honored for
      // this worker even before doWork returns.
      worker.closeAuthorization()
      worker.finished.countDown()
    }

    /** Posts an incoming-call notification for the worker's session while it is authorized. */
    fun notifyCallPreview(context: Context, workId: String, data: Map<String, Any?>): Boolean {
      val worker = active[workId] ?: return false
      val session = data["session"] as? String ?: return false
      val owner = data["owner"] as? String ?: return false
      val expiresAt = (data["expiresAt"] as? Number)?.toLong() ?: return false
      val state = AndroidRuntimeState
      val config = state.config ?: return false
      // Every identity must agree: the worker kind is call, the owner matches in the worker and
      // the global config, url and token equal the bound scope, the session matches, and the
      // expiry lies ahead but not past the worker's. The preview is also skipped when
      // signalReceptionAllowed() returns true.
      if (worker.kind != "call" ||
        !worker.authorized() ||
        worker.owner != owner ||
        config.owner != owner ||
        config.url != worker.scope?.url ||
        config.token != worker.scope?.token ||
        worker.session != session ||
        expiresAt <= System.currentTimeMillis() ||
        expiresAt > worker.expiresAt ||
        !state.notificationsAllowed(context) ||
        state.signalReceptionAllowed()
      ) return false
      val sound = data["sound"] == true
      val vibrate = data["vibration"] == true
      val ringtone = data["ringtone"] as? String ?: GlimCallRingtone.selected(context)
      val sound_ = if (sound) GlimCallRingtone.uri(context, ringtone) else null
      // A channel's sound and vibration cannot be changed after it is created, so both go into its
      // id; no sound with vibration gives glim-call-preview-v2-silent-1.
      val channel = "glim-call-preview-v2-${sound_?.lastPathSegment ?: "silent"}-${if (vibrate) 1 else 0}"
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(
        NotificationChannel(
          channel,
          state.language("Входящий звонок", "Incoming call"),
          NotificationManager.IMPORTANCE_HIGH,
        ).apply {
          setSound(
            sound_,
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
          )
          enableVibration(vibrate)
        },
      )
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return false
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
      val pending = PendingIntent.getActivity(
        context,
        previewId(session),
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val text = state.language("Входящий звонок · откройте Glim", "Incoming call · open Glim")
      // The redacted version shown on a secure lock screen, without the caller name.
      val base = NotificationCompat.Builder(context, channel)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Glim")
        .setContentText(text)
        .build()
      // The title is the name from data, cut to 160 chars, and the notification times out when the
      // delivery expires.
      val notification = NotificationCompat.Builder(context, channel)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(((data["name"] as? String) ?: "Glim").take(160))
        .setContentText(text)
        .setCategory(Notification.CATEGORY_CALL)
        .setContentIntent(pending)
        .addAction(
          android.R.drawable.sym_call_incoming,
          state.language("Открыть Glim", "Open Glim"),
          pending,
        )
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(base)
        .setLocalOnly(false)
        .extend(NotificationCompat.WearableExtender().setDismissalId("glim:call:$session"))
        .setTimeoutAfter(expiresAt - System.currentTimeMillis())
        .setSound(sound_)
        .setVibrate(if (vibrate) longArrayOf(0, 180, 120, 180) else longArrayOf(0))
        .build()
      // Keep the number of tracked previews bounded.
      if (previews.size >= 16) previews.keys.firstOrNull()?.let { clearCallPreview(context, it) }
      NotificationManagerCompat.from(context).notify(previewId(session), notification)
      // Recorded after posting so cancel can remove it later.
      previews[session] = owner
      return true
    }

    fun clearCallPreview(context: Context, session: String) {
      // Removing an absent session has no effect, and the notification id is recomputed from the
      // session.
      previews.remove(session)
      NotificationManagerCompat.from(context).cancel(previewId(session))
    }

    /** Stores the pending delivery and schedules a worker for its kind. */
    fun enqueue(context: Context, session: String, kind: String, expiresAt: Long) {
      val now = System.currentTimeMillis()
      // Accepts only a known kind, a 32-char lowercase hex session and an expiry within the next
      // 60 s.
      if (kind !in kinds ||
        !session.matches(Regex("[a-f0-9]{32}")) ||
        expiresAt <= now ||
        expiresAt > now + 60_000
      ) return
      // A fresh epoch on each call lets a running worker detect that its record was replaced, and
      // attempts restart at 0.
      synchronized(lock) {
        context.getSharedPreferences(PREFS, 0)
          .edit()
          .putString("$kind.session", session)
          .putLong("$kind.expires", expiresAt)
          .putString("$kind.epoch", UUID.randomUUID().toString())
          .putInt("$kind.attempts", 0)
          .commit()
      }
      val request = OneTimeWorkRequest.Builder(GlimReceptionWorker::class.java)
        .setInputData(Data.Builder().putString("kind", kind).build())
        .setConstraints(
          Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .build()
      // There is one queue per kind; APPEND_OR_REPLACE chains the new request after unfinished
      // work, or replaces the chain if that work failed or was cancelled.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "glim-reception-$kind",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        request,
      )
    }

    fun cancel(context: Context) {
      synchronized(lock) {
        // Clearing all keys makes every running worker unauthorized, and queued runs end at the
        // missing-epoch check.
        context.getSharedPreferences(PREFS, 0).edit().clear().commit()
      }
      kinds.forEach { WorkManager.getInstance(context).cancelUniqueWork("glim-reception-$it") }
      active.values.forEach { worker ->
        worker.closeAuthorization()
        worker.cancelTask(true)
        worker.finished.countDown()
      }
      // Iterates a copy because clearCallPreview removes from the map.
      previews.keys.toList().forEach { clearCallPreview(context, it) }
    }
  }
}
