/*
 * Runs a foreground service that keeps one WebSocket open to the events endpoint and reports its
 * state to the app as "wake" events. connect() raises connectionEpoch and cancels the previous
 * socket, identity call and pending reconnect. For the direct route it first runs identity
 * verification on a worker thread, then reaches openSocket, which drops any attempt whose epoch is
 * no longer current. Listener callbacks, the reconnect backoff and the 15 s heartbeat all run on
 * the main handler and share ready, retries, lastSeen and socket. onDestroy cancels all of this
 * and clears the runtime state unless the stop came from pauseForPush.
 */
package app.dalderen.androidruntime

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min
import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import okhttp3.Call
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

internal class GlimBackgroundService : Service() {
  /**
   * A read timeout of 0 disables read timeouts, so an idle socket stays open; liveness comes from
   * the 25 s pings and the heartbeat's lastSeen check.
   */
  private val client = OkHttpClient.Builder().connectTimeout(10,TimeUnit.SECONDS).writeTimeout(10,TimeUnit.SECONDS).readTimeout(0,TimeUnit.MILLISECONDS).pingInterval(25, TimeUnit.SECONDS).build()
  /**
   * newBuilder shares this client's connection pool and dispatcher, so shutting those down in
   * onDestroy also affects this client.
   */
  private val directClient: OkHttpClient by lazy { buildDirectClient(client) }
  /**
   * The release is guarded because wakeLock is lateinit and is only assigned in onCreate.
   */
  private val signalWake = SignalWakeLease({ milliseconds -> wakeLock.acquire(milliseconds) }) { if (::wakeLock.isInitialized && wakeLock.isHeld) wakeLock.release() }
  internal val handler=Handler(Looper.getMainLooper()); private var microphone=false
  private lateinit var wakeLock:PowerManager.WakeLock
  private var foregroundStarted=false
  private var reconnect:Runnable?=null
  @Volatile private var destroyed=false
  private var pausedForPush=false
  /**
   * Incremented by each connect and by onDestroy; asynchronous results compare the epoch they
   * captured against it to discard superseded attempts.
   */
  @Volatile private var connectionEpoch=0L
  private val serviceIdentityWorker=Executors.newSingleThreadExecutor()
  @Volatile private var serviceIdentityCall:Call?=null; private var foregroundNotificationId=0
  internal var ready=false; internal var serviceIdentityVerified=false; @Volatile internal var socket:WebSocket?=null; @Volatile private var connecting:BackgroundConfig?=null
  internal var retries=0; internal var lastSeen=0L; internal var domainRouteFor:String?=null
  override fun onBind(intent: Intent?): IBinder? = null
  override fun onCreate() {
    super.onCreate(); AndroidRuntimeState.context(this); AndroidRuntimeState.service=this
    // Not reference counted, so one release ends every hold taken on it.
    wakeLock=(getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Glim:VoipSignal").apply { setReferenceCounted(false) }
    AndroidRuntimeState.channels(this)
    // If startForeground throws, foregroundStarted stays false, so any later onStartCommand stops
    // the service again.
    try { updateForeground(); foregroundStarted=true; ReceptionTrace.mark("fgs-ready") } catch (error: Throwable) { ReceptionTrace.mark("fgs-failed"); stopSelf(); return }
    handler.postDelayed(heartbeat,15_000)
  }
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!foregroundStarted || AndroidRuntimeState.config == null) { stopSelf(); return START_NOT_STICKY }
    // Repeated start commands keep the existing socket unless the config changed or no socket
    // exists.
    if (connecting != AndroidRuntimeState.config || socket == null) connect()
    AndroidRuntimeState.serviceReady()
    return START_NOT_STICKY
  }
  override fun onTaskRemoved(rootIntent: Intent?) { if (!destroyed && foregroundStarted && AndroidRuntimeState.config != null) { AndroidRuntimeState.setBackground(); ReceptionTrace.mark("task-removed"); wake("task-removed") }; super.onTaskRemoved(rootIntent) }
  private fun connect() {
    if (destroyed) return
    // The epoch is bumped first, so a pending identity result or socket from the earlier attempt
    // fails its epoch check.
    val config = AndroidRuntimeState.config ?: return; val epoch=++connectionEpoch; serviceIdentityCall?.cancel(); serviceIdentityCall=null; reconnect?.let(handler::removeCallbacks); reconnect=null; socket?.cancel(); socket=null; connecting=config
    ready=false; lastSeen=System.currentTimeMillis(); updateForeground()
    if (GlimServiceEndpointPolicy.usesDirect(config.url)) {
      if (serviceIdentityVerified) { openSocket(config, GlimServiceEndpointPolicy.API_ORIGIN, epoch); return }
      // The service identity is checked off the main thread before the direct route is used.
      serviceIdentityWorker.execute {
        // Verification counts as successful when verify does not throw; trackIdentityCall lets a
        // newer connect or onDestroy cancel the in-flight call.
        val verified = runCatching { GlimServiceEndpointPolicy.verify { call -> trackIdentityCall(epoch, call) } }.isSuccess
        // The result is applied only if the service, epoch and config are unchanged; on failure it
        // emits "disconnected" without holding the wake lock and schedules a retry.
        handler.post { if (!destroyed && connectionEpoch == epoch && connecting == config && AndroidRuntimeState.config == config) if (verified) { serviceIdentityVerified=true; openSocket(config, GlimServiceEndpointPolicy.API_ORIGIN, epoch) } else { wake("disconnected", false); schedule() } }
      }
      return
    }
    // domainRouteFor is set by the listener's onFailure, and it selects the fixed origin instead
    // of config.url for this config.
    openSocket(config, if (domainRouteFor == config.url) "https://service.example" else config.url, epoch)
  }
  /**
   * If the attempt is already superseded, the call is cancelled at once; on close the field is
   * cleared only when it still holds this call, so a newer call is kept.
   */
  private fun trackIdentityCall(epoch: Long, call: Call): AutoCloseable { serviceIdentityCall=call; if (destroyed || connectionEpoch != epoch) call.cancel(); return AutoCloseable { if (serviceIdentityCall === call) serviceIdentityCall=null } }
  internal fun current(webSocket: WebSocket, config: BackgroundConfig) = !destroyed && socket === webSocket && connecting == config && AndroidRuntimeState.config == config
  private fun openSocket(config: BackgroundConfig, networkOrigin: String, epoch: Long) {
    if (destroyed || connectionEpoch != epoch || AndroidRuntimeState.config != config) return
    val request = Request.Builder().apply { url("${networkOrigin.replace("https://","wss://").replace("http://","ws://")}/api/events"); header("Authorization", "Bearer ${config.token}"); GlimServiceEndpointPolicy.headers(config.url).forEach { (name,value)->header(name,value) } }.build()
    socket = (if (GlimServiceEndpointPolicy.usesDirect(config.url)) directClient else client).newWebSocket(request, OpenSocketListener(this, config, networkOrigin))
  }
  // Exponential backoff capped at 30 s, with a random spread of +/-20 %.
  internal fun schedule() { if (destroyed || AndroidRuntimeState.config == null || reconnect != null) return; updateForeground(); reconnect = Runnable { reconnect = null; connect() }.also { handler.postDelayed(it, (1000 * (1 shl min(retries++, 5))).coerceAtMost(30_000).let { value -> (value * (.8 + Math.random() * .4)).toLong() }) } }
  internal fun updateForeground() {
    // SERVICE_ID is used whenever no call notification id is available.
    val resource=AndroidRuntimeState.foregroundCallNotificationId() ?: AndroidRuntimeState.SERVICE_ID
    // stable is true when the chosen id differs from the one currently shown.
    val stable=foregroundNotificationId != resource
    val notification: Notification=AndroidRuntimeState.foregroundCallNotification(this, stable) ?: run { val builder=NotificationCompat.Builder(this,"glim-native-connection-v1"); builder.setSmallIcon(android.R.drawable.stat_notify_sync_noanim); builder.setContentTitle("Glim"); builder.setContentText(if (microphone) AndroidRuntimeState.language("Звонок в Glim", "Glim call") else null); builder.setVisibility(NotificationCompat.VISIBILITY_SECRET); builder.setCategory("service")
      // Ongoing and only-alert-once flags.
      builder.setLocalOnly(true); builder.setOngoing(true); builder.setOnlyAlertOnce(true); builder.setSilent(true); builder.setShowWhen(false); builder.setContentIntent(AndroidRuntimeState.waitingIntent(this)); builder.setPriority(NotificationCompat.PRIORITY_LOW); builder.build() }
    // On API 34 and above, special-use is always declared and microphone is added while it is
    // active; API 30–33 declare the microphone type alone.
    if (Build.VERSION.SDK_INT >= 34) startForeground(resource, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
    else if (Build.VERSION.SDK_INT >= 30) startForeground(resource, notification, if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) else startForeground(resource, notification)
    val previous=foregroundNotificationId; foregroundNotificationId=resource
    // When the id switches, for example from SERVICE_ID to a call notification id, the old
    // notification is cancelled so it does not linger.
    if (previous != 0 && previous != resource) NotificationManagerCompat.from(this).cancel(previous)
  }
  fun refreshCallNotification() { if (!destroyed && foregroundStarted) updateForeground() }
  fun microphone(active: Boolean) {
    // The checks run before the flag changes, so a rejected start leaves the state untouched.
    if (destroyed || microphone == active) return; if (active) { val config=AndroidRuntimeState.config; if (config == null || !isReadyFor(config)) throw IllegalStateException("Не удалось запустить службу звонков. Повторите попытку."); if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) throw IllegalStateException("Разрешите доступ к микрофону в настройках устройства."); if (!AndroidRuntimeState.foreground) { ReceptionTrace.mark("audio-background-rejected"); throw IllegalStateException("Откройте приложение, чтобы ответить на звонок.") } }
    microphone = active
    // Restores the flag if the new foreground type is refused, then rethrows.
    try { updateForeground() } catch (error: Throwable) { microphone = !active; throw error }
    ReceptionTrace.mark(if (active) "audio-start" else "audio-stop")
  }
  fun isReadyFor(config: BackgroundConfig): Boolean = !destroyed && foregroundStarted && connecting == config && AndroidRuntimeState.config == config
  fun vibrateMessage() { (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).takeIf { it.hasVibrator() }?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)) }
  internal fun wake(topic: String, hold: Boolean = true) { if (destroyed) return; if (hold) holdSignalWork(); AndroidRuntimeState.emit("wake", mapOf("topic" to topic)) }
  /**
   * Returns the ticket to pass to completeSignalWork, or null if the hold could not be taken.
   */
  fun holdSignalWork(milliseconds: Long = 8_000): Long? = if (destroyed || !::wakeLock.isInitialized) null else runCatching { signalWake.hold(milliseconds) }.getOrNull()
  fun completeSignalWork(ticket: Long) { signalWake.complete(ticket) }
  /**
   * The flag stops onDestroy from clearing the runtime state.
   */
  fun pauseForPush() { if (destroyed) return; pausedForPush = true; stopSelf() }
  override fun onDestroy() {
    val stoppedConnection = connecting
    destroyed=true; connectionEpoch++; serviceIdentityCall?.cancel(); serviceIdentityCall=null; serviceIdentityWorker.shutdownNow(); handler.removeCallbacksAndMessages(null); socket?.cancel(); socket = null; connecting = null; client.dispatcher.executorService.shutdown()
    // Close the idle connections held in the client's connection pool.
    client.connectionPool.evictAll()
    signalWake.close()
    if (AndroidRuntimeState.service === this) {
      AndroidRuntimeState.service = null
      // State is cleared only if the config is gone or unchanged since this connection, so a newer
      // config survives.
      if (!pausedForPush && (AndroidRuntimeState.config == null || AndroidRuntimeState.config == stoppedConnection)) { AndroidRuntimeState.clear(this); AndroidRuntimeState.emit("wake", mapOf("topic" to "closed")) }
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
  private val heartbeat = object : Runnable { override fun run() { if (destroyed || AndroidRuntimeState.config == null) return
    // With no socket it connects; after more than 45 s without traffic it drops the socket and
    // reconnects; otherwise, once ready, it pings so the server's pong refreshes lastSeen.
    if (socket == null) connect() else if (System.currentTimeMillis() - lastSeen > 45_000) { socket?.cancel(); socket = null; ready = false; connect() } else if (ready) socket?.send("""{"type":"ping"}""")
    AndroidRuntimeState.retryMainCallNotification(); AndroidRuntimeState.emit("wake", mapOf("topic" to if (ready) "ready" else "disconnected")); handler.postDelayed(this, 15_000) } }
}

internal fun buildDirectClient(client: OkHttpClient) = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
