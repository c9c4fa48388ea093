/*
 * Holds the process-wide state of a calling and messaging runtime on Android: the background
 * configuration, the active calls, queued user actions and the notification ids, all kept on the
 * main thread. A configuration enters through start, which checks it and either starts the
 * foreground service or, in push-only mode, leaves it paused. awaitService and serviceReady then
 * settle the JavaScript promises that wait for it. Calls flow through reportCall, answeringCall,
 * connectedCall and finishCall, which update the call notification and the ringer. Taps on
 * notifications come back as stored action maps that handleIntent or queueCallAction queue; emit
 * wakes listeners and consumeAction hands the actions out.
 */
package app.dalderen.androidruntime

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.Promise
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

internal object AndroidRuntimeState {
  /**
   * Id of the foreground service notification; it is also the fixed request code of waitingIntent,
   * and per-key notification ids start just above it.
   */
  const val SERVICE_ID = 18741
  const val WAITING_CHANNEL = "glim-native-connection-v1"
  const val CALL_CHANNEL = "glim-native-calls-v1"
  const val MESSAGE_CHANNEL = "glim-native-messages-v1"
  const val MISSED_CHANNEL = "glim-native-missed-calls-v1"
  /**
   * All timers and listener dispatch run on this main-looper handler, so the maps below are only
   * touched from that thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  var config: BackgroundConfig? = null
    private set
  var service: GlimBackgroundService? = null
  private var application: Context? = null
  /**
   * Set when an activity of the app is in front; together with the call screen it feeds the
   * foreground getter.
   */
  private var mainForeground = false
  /**
   * Set when the service failed to refresh the call notification, so retryMainCallNotification
   * knows to try again.
   */
  private var mainNotificationRefreshPending = false
  private var recordingFocus: RecordingAudioFocus? = null
  /**
   * The start and cancel callbacks of the reception work currently bound through
   * bindReceptionWork; either may be null when nothing is bound.
   */
  private var receptionStart: (() -> Unit)? = null
  private var receptionCancel: (() -> Unit)? = null
  @Volatile
  private var videoContext = WeakReference<ReactContext?>(null)
  /**
   * True when the configuration was bound to a reception worker rather than a running service;
   * status and notifyMessage treat that mode as not running on its own.
   */
  private var workerConfiguration = false
  private var _callScreen = false
  /**
   * Wall-clock millis until which a forced service start keeps the service from being paused in
   * push-only mode.
   */
  private var serviceLeaseUntil = 0L
  // In push-only mode the service is paused once neither a call, a service lease nor a push authorization keeps it alive.
  private val pauseIdle = object : Runnable {
    override fun run() {
      if (!_pushOnly || config == null || calls.isNotEmpty()) return
      // Waits for the later of the lease and the push authorization. Example: lease ends in 3000
      // ms and authorization has already passed, so the check is re-posted after 3250 ms.
      val remaining = maxOf(serviceLeaseUntil, GlimPushWorkService.authorizedUntil) - System.currentTimeMillis()
      if (remaining > 0) {
        handler.postDelayed(this, remaining + 250)
        return
      }
      service?.pauseForPush()
    }
  }
  private val waitingServices = ArrayList<WaitingService>()
  /**
   * Starts at 18750, so the first id handed out cannot collide with the service notification id
   * 18741.
   */
  private var notificationSequence = SERVICE_ID + 9
  /**
   * Maps keys such as "call:<session>" or "message:<id>" to stable notification ids, so re-posting
   * the same key replaces the notification instead of stacking a new one.
   */
  private val notificationIds = mutableMapOf<String, Int>()
  private val messageDeliveries = MessageDeliveryIndex()
  /**
   * Insertion-ordered, so foregroundCall and messageAlertCall see the earliest reported call
   * first.
   */
  private val calls = LinkedHashMap<String, NativeRuntimeCall>()
  /**
   * One pending expiry runnable per session; it finishes the call as missed if it is still
   * unanswered when it fires.
   */
  private val expiryTasks = LinkedHashMap<String, Runnable>()
  /**
   * Action maps behind issued PendingIntents, keyed by the random id carried in the intent, so a
   * tap is matched to its data without trusting extras beyond the id.
   */
  private val pendingIntents = LinkedHashMap<String, Map<String, Any?>>()
  /**
   * Actions waiting for JavaScript to pull them through consumeAction; capped at 64 by the
   * producers.
   */
  private val actions = ArrayDeque<Map<String, Any?>>()
  /**
   * Concurrent map because listen and its unsubscribe closure may run off the main thread while
   * emit iterates on it.
   */
  private val listeners = ConcurrentHashMap<String, (String, Map<String, Any?>) -> Unit>()
  private var engine: AndroidAudioEngine? = null
  /**
   * Session of the call currently ringing, or an empty string when nothing rings.
   */
  private var ringingSession = ""
  /**
   * Setting it notifies listeners twice: a plain change and a wake with topic "ready", which emit
   * also uses to hold signal work.
   */
  var callScreen: Boolean
    get() = _callScreen
    set(value) {
      _callScreen = value
      emit("changed", emptyMap())
      emit("wake", mapOf("topic" to "ready"))
    }
  private var _pushOnly = false
  val pushOnly: Boolean
    get() = _pushOnly
  /**
   * Session whose ringing the user silenced; incomingSilenced compares it with ringingSession, so
   * a new ringing session makes it stale.
   */
  private var silencedSession: String? = null
  /**
   * Russian source strings mapped to English, German, French and Italian texts, in the same order
   * as the language list inside language().
   */
  private val translations = mapOf(
      "Подключение Glim" to listOf(
    "Glim connection",
    "Glim-Verbindung",
    "Connexion Glim",
    "Connessione Glim",
  ),
      "Звонки" to listOf(
    "Calls",
    "Anrufe",
    "Appels",
    "Chiamate",
  ),
      "Сообщения" to listOf(
    "Messages",
    "Nachrichten",
    "Messages",
    "Messaggi",
  ),
      "Видеозвонок" to listOf(
    "Video call",
    "Videoanruf",
    "Appel vidéo",
    "Videochiamata",
  ),
      "Аудиозвонок" to listOf(
    "Voice call",
    "Sprachanruf",
    "Appel vocal",
    "Chiamata vocale",
  ),
      "Новое сообщение" to listOf(
    "New message",
    "Neue Nachricht",
    "Nouveau message",
    "Nuovo messaggio",
  ),
      "Звонок в Glim" to listOf(
    "Glim call",
    "Glim-Anruf",
    "Appel Glim",
    "Chiamata Glim",
  ),
      "Готов к входящим звонкам" to listOf(
    "Ready for incoming calls",
    "Bereit für eingehende Anrufe",
    "Prêt pour les appels entrants",
    "Pronto per le chiamate in arrivo",
  ),
      "Подключаемся для входящих звонков" to listOf(
    "Connecting for incoming calls",
    "Verbindung für eingehende Anrufe wird hergestellt",
    "Connexion pour les appels entrants",
    "Connessione per le chiamate in arrivo",
  ),
      "Входящий звонок" to listOf(
    "Incoming call",
    "Eingehender Anruf",
    "Appel entrant",
    "Chiamata in arrivo",
  ),
      "Соединяем…" to listOf(
    "Connecting…",
    "Verbindung wird hergestellt…",
    "Connexion…",
    "Connessione…",
  ),
      "Идёт разговор" to listOf(
    "Call in progress",
    "Anruf läuft",
    "Appel en cours",
    "Chiamata in corso",
  ),
      "Ответить" to listOf(
    "Answer",
    "Annehmen",
    "Répondre",
    "Rispondi",
  ),
      "Отклонить" to listOf(
    "Decline",
    "Ablehnen",
    "Refuser",
    "Rifiuta",
  ),
      "Завершить" to listOf(
    "End call",
    "Beenden",
    "Terminer",
    "Termina",
  ),
      "Фоновая связь" to listOf(
    "Background connection",
    "Hintergrundverbindung",
    "Connexion en arrière-plan",
    "Connessione in background",
  ),
      "Пропущенные звонки" to listOf(
    "Missed calls",
    "Verpasste Anrufe",
    "Appels manqués",
    "Chiamate perse",
  ),
      "Пропущенный аудиозвонок" to listOf(
    "Missed voice call",
    "Verpasster Sprachanruf",
    "Appel audio manqué",
    "Chiamata audio persa",
  ),
      "Пропущенный видеозвонок" to listOf(
    "Missed video call",
    "Verpasster Videoanruf",
    "Appel vidéo manqué",
    "Videochiamata persa",
  ),
      "Динамик" to listOf(
    "Speaker",
    "Lautsprecher",
    "Haut-parleur",
    "Altoparlante",
  ),
      "Входящий звонок · откройте Glim" to listOf(
    "Incoming call · open Glim",
    "Eingehender Anruf · Glim öffnen",
    "Appel entrant · ouvrir Glim",
    "Chiamata in arrivo · apri Glim",
  ),
      "Открыть Glim" to listOf(
    "Open Glim",
    "Glim öffnen",
    "Ouvrir Glim",
    "Apri Glim",
  ),
      "Перейти в Glim" to listOf(
    "Go to Glim",
    "Zu Glim",
    "Ouvrir Glim",
    "Vai a Glim",
  ),
      "Разрешите доступ к микрофону для ответа на звонок." to listOf(
    "Allow microphone access to answer the call.",
    "Erlaube den Mikrofonzugriff, um den Anruf anzunehmen.",
    "Autorisez le microphone pour répondre à l’appel.",
    "Consenti l’accesso al microfono per rispondere alla chiamata.",
  ),
    )
  /**
   * A promise from awaitService waiting for the service to become ready for one configuration,
   * with the timeout runnable that rejects it.
   */
  data class WaitingService(
    val config: BackgroundConfig,
    val promise: Promise,
    val timeout: Runnable,
  )
  /**
   * True while an app activity is in front or the call screen is shown.
   */
  val foreground get() = mainForeground || callScreen

  /**
   * Caches the application context so later work without a caller context, such as finishCall or
   * setPushOnly, can still post notifications or restart the service.
   */
  fun context(context: Context): Context = context.applicationContext.also { application = it }
  private fun notificationManager(context: Context) =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * Launch intent of this package, reordered so an existing task is brought up instead of stacking
   * a new copy; the non-null assertion throws if the package has no launcher activity.
   */
  private fun launch(context: Context) = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
  }

  /**
   * Allocates the next sequence number the first time a key is seen and returns the same number
   * afterwards.
   */
  private fun id(key: String) = notificationIds.getOrPut(key) { notificationSequence++ }

  private fun actionIntent(
    context: Context,
    kind: String,
    data: Map<String, Any?>,
    openApp: Boolean = false,
  ): PendingIntent {
    // A random id per intent; it is the request code, the lookup key in pendingIntents, and part
    // of the data URI, which keeps otherwise equal intents from collapsing into one PendingIntent.
    val id = UUID.randomUUID().toString()
    val action = linkedMapOf<String, Any?>("id" to id, "kind" to kind, "owner" to (config?.owner ?: ""))
    action.putAll(data)
    // Evicts the oldest stored action once 256 are held, so an old notification tap may no longer
    // resolve.
    if (pendingIntents.size >= 256) pendingIntents.remove(pendingIntents.keys.first())
    pendingIntents[id] = action
    // Decline and end on a call go to a broadcast receiver, so the call can be rejected without
    // bringing any activity to the front.
    if (data["session"] != null &&
      listOf("decline", "end").contains(kind)
    ) {
      val intent = Intent(context, GlimCallActionReceiver::class.java)
        .setData(Uri.parse("glim://native-action/$id"))
        .putExtra("glim_native_action", id)
      return PendingIntent.getBroadcast(
        context,
        id.hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val incoming = (data["session"] as? String)?.let { calls[it] }
    // An open tap on a still-ringing incoming call shows the incoming-call screen; every other
    // call intent goes to the in-call activity.
    val activity = when {
      kind == "open" && incoming?.incoming == true && !incoming.answered && !incoming.answering ->
        GlimIncomingActivity::class.java
      else -> GlimCallActivity::class.java
    }
    // Intents without a session, or with openApp set, open the app's main launch activity instead
    // of a call screen.
    val intent = if (data["session"] == null || openApp) launch(context) else Intent(
      context,
      activity,
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    intent.setData(Uri.parse("glim://native-action/$id"))
      .putExtra("glim_native_action", id)
    return PendingIntent.getActivity(
      context,
      id.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  fun retryMainCallNotification() {
    // Only acts after an earlier refresh failed; otherwise it does nothing.
    if (mainNotificationRefreshPending) refreshMainCallNotification()
  }

  fun audio(context: Context): AndroidAudioEngine {
    val applicationContext = context(context)
    // Created once and reused; its change callback forwards audio state changes to listeners.
    return engine ?: AndroidAudioEngine(applicationContext) {
      emit("changed", emptyMap())
    }.also { engine = it }
  }

  /**
   * Needs notifications enabled for the app and, from API 33, the runtime notification permission
   * as well.
   */
  fun notificationsAllowed(context: Context) =
    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
          PackageManager.PERMISSION_GRANTED)

  /**
   * Builds a call from a bridge map; throws IllegalArgumentException unless the session is 32
   * lowercase hex characters and the peer 64.
   */
  private fun parseCall(data: Map<String, Any>, incoming: Boolean): NativeRuntimeCall {
    val session = data["session"] as? String ?: ""
    val peer = data["peer"] as? String ?: ""
    val name = (data["name"] as? String ?: "Glim").take(160)
    if (!session.matches(Regex("[a-f0-9]{32}")) || !peer.matches(Regex("[a-f0-9]{64}"))) {
      throw IllegalArgumentException("Invalid call")
    }
    return NativeRuntimeCall(
      session = session,
      peer = peer,
      name = name,
      video = data["video"] == true,
      expiresAt = minOf(
        (data["expiresAt"] as? Number)?.toLong() ?: (System.currentTimeMillis() + 60_000),
        System.currentTimeMillis() + 90_000,
      ),
      incoming = incoming,
    )
  }

  fun start(context: Context, data: Map<String, Any>): BackgroundConfig {
    val url = data["url"] as? String ?: throw IllegalStateException("Server URL required")
    val token = data["token"] as? String ?: throw IllegalStateException("Token required")
    val owner = data["owner"] as? String ?: throw IllegalStateException("Owner required")
    val scheme = Uri.parse(url)
    val secure = scheme.scheme == "https" ||
      scheme.scheme == "http" && scheme.host in setOf("127.0.0.1", "localhost", "10.0.2.2")
    if (!secure) throw IllegalArgumentException("Secure server URL required")
    // The URL must have a host and no credentials, query or fragment, the token must be 32 to 4096
    // characters, and the owner 64 lowercase hex characters.
    if (
      scheme.host.isNullOrBlank() || scheme.userInfo != null ||
      scheme.query != null || scheme.fragment != null || token.length !in 32..4096 ||
      !owner.matches(Regex("[a-f0-9]{64}"))
    ) {
      throw IllegalArgumentException("Invalid background configuration")
    }
    val updated = BackgroundConfig(
      url = url.trimEnd('/'),
      token = token,
      language = data["language"] as? String ?: "ru",
      owner = owner,
    )
    val applicationContext = context(context)
    val workId = data["receptionWorkId"] as? String
    // Reception-work path: the configuration is bound to a worker and no service is started here;
    // throws if the worker no longer accepts the binding.
    if (workId != null) {
      if (!GlimReceptionWorker.bindConfiguration(workId, updated)) throw IllegalStateException("Reception work expired")
      // A different owner or server URL wipes all calls, notifications and pending promises before
      // the new configuration takes over.
      config?.let { current ->
        if (current.owner != updated.owner) clear(applicationContext)
        else if (current.url != updated.url) clear(applicationContext)
      }
      config = updated
      channels(applicationContext)
      // Marks the worker-only mode when nothing else keeps reception alive: the app is not in
      // front, the service isn't ready for this configuration and push work isn't authorized.
      workerConfiguration = !foreground &&
        service?.isReadyFor(updated) != true &&
        GlimPushWorkService.authorizedUntil <= System.currentTimeMillis()
      return updated
    }
    workerConfiguration = false
    // A forced start leases the service for 15 seconds and restarts the idle-pause timer, so
    // push-only mode doesn't pause it right away.
    if (data["forceService"] == true) {
      serviceLeaseUntil = System.currentTimeMillis() + 15_000
      pauseIdleService()
    }
    // Nothing to do when the same configuration is already served by a ready service.
    if (config == updated && service?.isReadyFor(updated) == true) return updated
    config?.let { current ->
      if (current.owner != updated.owner) clear(applicationContext)
      else if (current.url != updated.url) clear(applicationContext)
    }
    config = updated
    channels(applicationContext)
    if (data["forceService"] == true) {
      serviceLeaseUntil = System.currentTimeMillis() + 15_000
      pauseIdleService()
    }
    // In push-only mode with no calls, no forced start and no push authorization, the service is
    // not started; only the idle pause is scheduled.
    if (
      _pushOnly &&
      data["forceService"] != true &&
      calls.isEmpty() &&
      GlimPushWorkService.authorizedUntil <= System.currentTimeMillis()
    ) {
      pauseIdleService()
      return updated
    }
    try {
      applicationContext.startForegroundService(
        Intent(applicationContext, GlimBackgroundService::class.java),
      )
    } catch (error: Throwable) {
      // A failed start leaves no configuration behind, so later calls don't assume a service is on
      // its way.
      config = null
      throw error
    }
    return updated
  }

  fun awaitService(expected: BackgroundConfig, promise: Promise) {
    // The caller's configuration was replaced while it waited, so the promise is rejected with the
    // configuration-changed code.
    if (config != expected) {
      promise.reject("E_CONFIGURATION_CHANGED", "Вызов отменён.", null)
      return
    }
    // In idle push-only mode there is no service to wait for, so the promise resolves at once.
    if (
      _pushOnly &&
      service == null &&
      calls.isEmpty() &&
      GlimPushWorkService.authorizedUntil <= System.currentTimeMillis() &&
      serviceLeaseUntil <= System.currentTimeMillis()
    ) {
      promise.resolve(null)
      return
    }
    if (service?.isReadyFor(expected) == true) {
      promise.resolve(null)
      return
    }
    // Declared lateinit so the timeout runnable can remove its own WaitingService from the list.
    lateinit var waiting: WaitingService
    val timeout = Runnable {
      waitingServices.remove(waiting)
      promise.reject("E_CALL_SERVICE", "Не удалось запустить службу звонков. Повторите попытку.", null)
    }
    waiting = WaitingService(expected, promise, timeout)
    waitingServices.add(waiting)
    // Rejects the promise if the service hasn't reported ready within 8 seconds.
    handler.postDelayed(timeout, 8_000)
  }

  fun serviceReady() {
    val current = service ?: return
    for (waiting in waitingServices.toList()) {
      // A waiter whose configuration is still current but not yet served stays queued; waiters for
      // a replaced configuration are settled with a rejection.
      if (config == waiting.config && !current.isReadyFor(waiting.config)) continue
      waitingServices.remove(waiting)
      handler.removeCallbacks(waiting.timeout)
      if (config == waiting.config) waiting.promise.resolve(null)
      else waiting.promise.reject("E_CONFIGURATION_CHANGED", "Вызов отменён.", null)
    }
    emit("changed", emptyMap())
  }

  /**
   * Creating a channel that already exists is allowed, so this runs before each use and refreshes
   * the localized names.
   */
  fun channels(context: Context) {
    val manager = notificationManager(context)
    manager.createNotificationChannel(NotificationChannel(
      WAITING_CHANNEL,
      language("Подключение Glim", "Glim connection"),
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
      // Hides the waiting notification from the lock screen entirely.
      lockscreenVisibility = Notification.VISIBILITY_SECRET
    })
    manager.createNotificationChannel(NotificationChannel(
      CALL_CHANNEL,
      language("Звонки", "Calls"),
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
    })
    manager.createNotificationChannel(NotificationChannel(
      MISSED_CHANNEL,
      language("Пропущенные звонки", "Missed calls"),
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      setSound(null, null)
      enableVibration(false)
    })
    manager.createNotificationChannel(NotificationChannel(
      MESSAGE_CHANNEL,
      language("Сообщения", "Messages"),
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      setSound(null, null)
      enableVibration(false)
    })
  }

  fun status(context: Context): Map<String, Any> {
    val notificationsEnabled = notificationsAllowed(context)
    val callChannel = notificationManager(context).getNotificationChannel(CALL_CHANNEL)
    val importance = callChannel?.importance
    // True when the app is exempt from battery optimizations, reported as batteryUnrestricted.
    val optimized = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)
    val restricted = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
    return linkedMapOf<String, Any>(
      "permission" to notificationsEnabled,
      "enabled" to notificationsEnabled,
      "batteryUnrestricted" to optimized,
      "backgroundRestricted" to restricted,
      "running" to ((config != null && !workerConfiguration &&
        (_pushOnly || service?.isReadyFor(config!!) == true)) ||
        (config != null && GlimReceptionWorker.activeFor(config!!.owner))),
      "pushOnly" to _pushOnly,
      "fullScreen" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        notificationManager(context).canUseFullScreenIntent()),
      "callScreen" to callScreen,
      "appForeground" to mainForeground,
      "callsVisible" to (
        notificationsEnabled &&
          importance != null &&
          importance >= NotificationManager.IMPORTANCE_HIGH
        ),
    ).apply { if (importance != null) put("callChannelImportance", importance) }
  }

  fun stop(context: Context) {
    val applicationContext = context(context)
    // Cancels the reception worker first, then wipes state, then stops the service; the service
    // reference is dropped last.
    GlimReceptionWorker.cancel(applicationContext)
    clear(applicationContext)
    applicationContext.stopService(Intent(applicationContext, GlimBackgroundService::class.java))
    service = null
  }

  private fun refreshMainCallNotification() {
    // Only acts when a service is bound; a failed refresh is recorded so retryMainCallNotification
    // can retry it.
    service?.run {
      runCatching { refreshCallNotification() }
        .onSuccess { mainNotificationRefreshPending = false }
        .onFailure {
          mainNotificationRefreshPending = true
          ReceptionTrace.mark("notification-refresh-failed")
        }
    }
  }

  fun foregroundActivity(value: Activity?) {
    // A null activity means the app left the foreground; the call notification is refreshed
    // because foregroundCall hides some calls while the app is in front.
    mainForeground = value != null
    refreshMainCallNotification()
    // The activity's launch intent may carry a notification action id, which is handled here.
    value?.intent?.let { handleIntent(it, value) }
  }

  fun setBackground() {
    mainForeground = false
    // Leaving the foreground interrupts any recording, since the recording gate requires the app
    // to be in front.
    interruptRecordingAudio()
    refreshMainCallNotification()
  }

  fun setPushOnly(enabled: Boolean) {
    // Resumed is true only on a switch from push-only to normal mode.
    val resumed = _pushOnly && !enabled
    _pushOnly = enabled
    // Outside push-only mode this just cancels the pending idle pause.
    pauseIdleService()
    val current = config
    // Leaving push-only mode restarts the service with the stored configuration, but only when no
    // service exists and the app is in front or push work is authorized; failures are swallowed.
    if (
      resumed && current != null && service == null &&
      (mainForeground || GlimPushWorkService.authorizedUntil > System.currentTimeMillis())
    ) {
      runCatching {
        application?.let {
          start(
            it,
            mapOf(
              "url" to current.url,
              "token" to current.token,
              "owner" to current.owner,
              "language" to current.language,
            ),
          )
        }
      }
    }
  }

  fun beginRecordingAudio(context: Context, owner: String) {
    val applicationContext = context(context)
    // The focus object is created once; its gate and loss callbacks read the live state on each
    // use.
    val focus = recordingFocus ?: RecordingAudioFocus(
      applicationContext,
      // Recording may start only while the app is in front, no call is active and the audio engine allows it.
      { mainForeground && calls.isEmpty() && engine?.recordingAllowed != false },
      { lostOwner -> emit("recordingAudioLost", mapOf("owner" to lostOwner)) },
    ).also { recordingFocus = it }
    focus.begin(owner)
  }

  fun endRecordingAudio(owner: String) {
    recordingFocus?.end(owner)
  }

  fun interruptRecordingAudio() {
    recordingFocus?.interrupt()
  }

  fun bindReceptionWork(start: () -> Unit, cancel: () -> Unit): () -> Unit {
    // Cancels the work of any earlier binding before the new pair takes its place.
    receptionCancel?.invoke()
    receptionStart = start
    receptionCancel = cancel
    // The returned unbinder clears the fields only while they still hold this binding, so a stale
    // unbind can't drop a newer one.
    return {
      if (receptionStart === start) {
        receptionStart = null
        receptionCancel = null
      }
    }
  }

  fun consumeAction(): Map<String, Any?>? {
    while (actions.isNotEmpty()) {
      val action = actions.removeFirst()
      // Actions recorded for another owner are dropped silently.
      if (action["owner"] != config?.owner) continue
      val sessionId = (action["session"] as? String) ?: return action.filterKeys { it != "owner" }
      val call = calls[sessionId]
      // Call actions are handed out only while the call is answered or not yet expired; a call no
      // longer in the map has expiry 0 and its action is dropped.
      if (call?.answered == true || (call?.expiresAt ?: 0L) > System.currentTimeMillis()) {
        return action.filterKeys { it != "owner" }
      }
    }
    return null
  }

  private fun foregroundCall() = config?.let {
    // Prefers a call that is answered, being answered or outgoing, else the first non-dismissed
    // one.
    val active = calls.values.filterNot { call -> call.dismissed }
    active.firstOrNull { call -> call.answered || call.answering || !call.incoming }
      ?: active.firstOrNull()
  }?.takeIf {
    // While the app is in front only a ringing incoming call keeps a notification; other calls are
    // shown by the app itself.
    !mainForeground || (
      it.incoming &&
        !it.answering &&
        !it.answered
      )
  }

  fun foregroundCallNotification(
    context: Context,
    alertIncoming: Boolean = false,
  ): Notification? =
    foregroundCall()?.let { call ->
      channels(context)
      val setup = mapOf("session" to call.session, "peer" to call.peer)
      val open = actionIntent(context, "open", setup)
      val person = Person.Builder().setName(call.name).build()
      // A ringing incoming call gets decline, any other call gets end; both go to the broadcast
      // receiver path of actionIntent.
      val secondary = if (!call.answered && !call.answering && call.incoming) "decline" else "end"
      val decline = actionIntent(context, secondary, setup)
      val style = if (call.incoming && !call.answered && !call.answering) {
        NotificationCompat.CallStyle.forIncomingCall(
          person,
          decline,
          actionIntent(context, "answer", setup),
        )
      } else {
        NotificationCompat.CallStyle.forOngoingCall(person, decline)
      }.setIsVideo(call.video)
      NotificationCompat.Builder(context, CALL_CHANNEL)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(call.name)
        .setContentText(
          language(
            if (call.video) "Видеозвонок" else "Аудиозвонок",
            if (call.video) "Video call" else "Voice call",
          ),
        )
        .setStyle(style)
        .setCategory("call")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setOnlyAlertOnce(!alertIncoming || !call.incoming || call.answered || call.answering)
        .setContentIntent(open)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setLocalOnly(false)
        .extend(NotificationCompat.WearableExtender().setDismissalId("glim:call:${call.session}"))
        .apply {
          callAppIntent(context, call.session)?.let {
            addAction(
              android.R.drawable.sym_action_call,
              language("Перейти в Glim", "Go to Glim"),
              it,
            )
          }
          // Ringing calls may take over the screen; calls already in progress post silently.
          if (call.incoming && !call.answered && !call.answering) {
            setFullScreenIntent(open, true)
          } else {
            setSilent(true)
          }
          // Unanswered calls drop their notification at expiry, with at least 1 second. Example:
          // expiry 30 s away gives a 30000 ms timeout; an expiry already passed gives 1000 ms.
          if (!call.answered) setTimeoutAfter(maxOf(1_000L, call.expiresAt - System.currentTimeMillis()))
        }
        .build()
    }

  fun foregroundCallNotificationId() =
    foregroundCall()?.let { id("call:${it.session}") }

  fun presentCall(session: String, data: Map<String, Any>) {
    // Ignores unknown sessions, and validCall finishes an expired unanswered call on the way.
    val call = validCall(session) ?: return
    val presentation = NativeCallPresentation(
      (data["label"] as? String ?: "").take(160),
      (data["route"] as? String ?: "").take(160),
      (data["startedAt"] as? Number)?.toLong()?.takeIf {
        // A start time outside 1 to now is treated as unknown and stored as 0.
        it in 1..System.currentTimeMillis()
      } ?: 0,
      data["muted"] == true,
      (data["photo"] as? String)?.takeIf { it.length <= 700_000 } ?: "",
      (data["colors"] as? Map<*, *>)?.entries?.mapNotNull { (key, value) ->
        val name = key as? String
        val color = value as? String
        // Keeps only whitelisted color names whose value is a #RRGGBB hex string; other entries
        // are skipped one by one.
        if (
          name == null ||
          name !in listOf(
            "call",
            "ink",
            "text",
            "muted",
            "surface",
            "red",
            "green",
            "avatarInk",
            "errorSurface",
            "errorInk",
            "blue",
            "blueLight",
            "onAccent",
          ) ||
          color == null ||
          !color.matches(Regex("#[a-fA-F0-9]{6}"))
        ) {
          null
        } else name to color
      }?.toMap().orEmpty(),
      (data["scale"] as? Number)?.toFloat()?.takeIf {
        // Scale must be finite and between 0.4 and 1, otherwise 1 is used.
        it.isFinite() && it in 0.4f..1f
      } ?: 1f,
      (data["camera"] as? String)?.takeIf {
        it in setOf("on", "off", "starting", "interrupted")
      } ?: "off",
      CallVideoStreams.stream(data["localStream"]),
      CallVideoStreams.stream(data["remoteStream"]),
      CallVideoStreams.facing(data["cameraFacing"]),
    )
    // Listeners hear about a presentation only when it differs from the stored one, so repeated
    // identical updates stay quiet.
    if (presentation != call.presentation) {
      call.presentation = presentation
      emit("changed", emptyMap())
    }
  }

  fun callVideoContext(): ReactContext? =
    videoContext.get()?.takeIf { it.hasActiveReactInstance() }

  fun bindVideoContext(context: ReactContext) {
    videoContext = WeakReference(context)
    emit("changed", emptyMap())
  }

  fun unbindVideoContext(context: ReactContext?) {
    // Clears the reference only if it still points at this context, so a late unbind from an old
    // context keeps a newer binding.
    if (videoContext.get() === context) {
      videoContext.clear()
      emit("changed", emptyMap())
    }
  }

  fun reportCall(context: Context, data: Map<String, Any>, incoming: Boolean) {
    ReceptionTrace.mark("call-reported")
    if (config == null) return
    val parsed = parseCall(data, incoming)
    // A call already past its expiry is ignored.
    if (parsed.expiresAt <= System.currentTimeMillis()) return
    GlimReceptionWorker.clearCallPreview(context, parsed.session)
    val existing = calls[parsed.session]
    // A call already being answered, answered or dismissed is not replaced by a repeated report.
    if (existing?.answered == true || existing?.answering == true || existing?.dismissed == true) return
    calls[parsed.session] = parsed
    interruptRecordingAudio()
    // Replaces any earlier expiry timer for this session so only one can fire.
    expiryTasks.remove(parsed.session)?.let(handler::removeCallbacks)
    val expire = Runnable { finishCall(parsed.session, true) }
    expiryTasks[parsed.session] = expire
    handler.postDelayed(expire, parsed.expiresAt - System.currentTimeMillis())
    // Throws when the service isn't ready for the configuration; the call and its timer are stored
    // by then.
    showCall(context, parsed)
    if (incoming) {
      // A different ringing session resets the silence flag, so a new call rings even if the last
      // one was silenced.
      if (ringingSession != parsed.session) silencedSession = null
      ringingSession = parsed.session
      if (!incomingSilenced()) {
        // Without a preferred route, video calls ring on the speaker and voice calls on the
        // receiver.
        val route = data["preferred"] as? String ?: if (parsed.video) "speaker" else "receiver"
        audio(context).ring(
          "incoming",
          data["ringtoneUri"] as? String ?: "",
          data["sound"] == true,
          data["vibration"] == true,
          route,
        )
      }
    }
  }

  fun incomingSilenced(): Boolean = silencedSession == ringingSession

  /**
   * Signals may be received while the app is in front, the service is ready, or push work is
   * authorized.
   */
  fun signalReceptionAllowed(): Boolean =
    config != null &&
      (foreground || service?.isReadyFor(config!!) == true || GlimPushWorkService.authorizedUntil > System.currentTimeMillis())

  fun silenceIncoming(session: String): Boolean {
    val call = calls[session] ?: return false
    // Only the current ringing, unanswered, undismissed incoming call can be silenced.
    if (session != ringingSession ||
      !call.incoming || call.answered || call.answering || call.dismissed
    ) return false
    // Stops the ringer once; a repeated request still returns true.
    if (silencedSession != session) {
      silencedSession = session
      engine?.stopRinging()
    }
    return true
  }

  /**
   * Opens the app's main activity for a live call, used for the "go to app" notification action.
   */
  internal fun callAppIntent(context: Context, session: String): PendingIntent? =
    validCall(session)
      ?.takeIf { !it.dismissed }
      ?.let { call ->
        actionIntent(
          context,
          "open",
          mapOf("session" to call.session, "peer" to call.peer),
          true,
        )
      }

  fun answerIntent(context: Context, session: String): PendingIntent? =
    validCall(session)
      ?.takeIf { it.incoming && !it.answered && !it.answering && !it.dismissed }
      ?.let {
        actionIntent(
          context,
          "answer",
          mapOf("session" to session, "peer" to it.peer),
        )
      }

  /**
   * A fixed request code, so each call updates the same PendingIntent to the launch activity.
   */
  fun waitingIntent(context: Context): PendingIntent =
    PendingIntent.getActivity(
      context,
      SERVICE_ID,
      launch(context),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  fun pauseIdleService() {
    // Each call restarts a 2-second delay before the pause check, so bursts of events collapse
    // into one check.
    handler.removeCallbacks(pauseIdle)
    if (_pushOnly) handler.postDelayed(pauseIdle, 2_000)
  }

  fun callConnectedSound(context: Context, session: String, enabled: Boolean) {
    // Only an answered, undismissed call can play the connected cue.
    val call = validCall(session)?.takeIf { !it.dismissed && it.answered } ?: return
    call.connectedCue.request(enabled, call.connectedAtUptime)
    val playback = audio(context)
    // take decides from the answered flag, audio readiness and the current uptime whether the cue
    // still plays now.
    if (
      call.connectedCue.take(
        call.answered,
        playback.connectedCueAudioReady,
        false,
        SystemClock.elapsedRealtime(),
      )
    ) playback.playConnectedCue()
  }

  fun answeringCall(context: Context, session: String) {
    val call = validCall(session) ?: return
    // Repeated answer signals do nothing once answering has begun.
    if (call.answered || call.answering) return
    if (call.incoming && !call.dismissed) GlimReceptionDiagnosticStore.beginAnswer(call)
    ReceptionTrace.mark("call-answering")
    // The call is flagged before the notification refresh so it turns into an ongoing-call
    // notification.
    call.answering = true
    if (ringingSession == session) {
      audio(context).stopRinging()
      ringingSession = ""
    }
    showCall(context, call)
    emit("changed", emptyMap())
  }

  fun connectedCall(context: Context, session: String) {
    ReceptionTrace.mark("call-connected")
    // Reads the map directly, so a call past its expiry can still connect.
    val call = calls[session] ?: return
    // The connect time is recorded only on the first connect; later reports keep the original.
    if (!call.answered) {
      call.connectedAtUptime = SystemClock.elapsedRealtime()
    }
    call.answering = false
    call.answered = true
    // Answered calls are never expired by the timer.
    expiryTasks.remove(session)?.let(handler::removeCallbacks)
    GlimReceptionDiagnosticStore.finishAnswer(call)
    if (ringingSession == session) {
      audio(context).stopRinging()
      ringingSession = ""
    }
    showCall(context, call)
    emit("changed", emptyMap())
  }

  fun finishCall(session: String, missed: Boolean = false) {
    ReceptionTrace.mark("call-finished")
    val finished = calls.remove(session)
    finished?.let(GlimReceptionDiagnosticStore::finishAnswer)
    // A missed-call notification is posted only for expiry of an incoming call that was never
    // answered, being answered or dismissed.
    if (missed && finished != null && finished.incoming && !finished.answered && !finished.answering &&
      !finished.dismissed
    ) {
      runCatching {
        val missedContext = application ?: return
        notifyMissedCall(missedContext, mapOf(
          "owner" to (config?.owner ?: ""),
          "session" to finished.session,
          "peer" to finished.peer,
          "name" to finished.name,
          "video" to finished.video,
        ))
      }
    }
    expiryTasks.remove(session)?.let(handler::removeCallbacks)
    val applicationContext = application ?: return
    val callNotification = notificationIds.remove("call:$session")
    // Drops the stored actions of this session so later taps on its notifications resolve to
    // nothing.
    pendingIntents.keys
      .filter { pendingIntents[it]?.get("session") == session }
      .forEach(pendingIntents::remove)
    if (ringingSession == session) {
      engine?.stopRinging()
      ringingSession = ""
    }
    val current = service
    // A running service rebuilds the notification for the next call; without one the call's
    // notification is cancelled directly.
    if (current != null) {
      current.refreshCallNotification()
    } else {
      callNotification?.let { notificationManager(applicationContext).cancel(it) }
    }
    // With the call gone, push-only mode may pause the service after the usual delay.
    pauseIdleService()
    emit("changed", emptyMap())
  }

  fun clear(context: Context) {
    // Recording is interrupted before its focus object is dropped.
    interruptRecordingAudio()
    recordingFocus = null
    _pushOnly = false
    workerConfiguration = false
    serviceLeaseUntil = 0
    handler.removeCallbacks(pauseIdle)
    // Stops any bound reception work before the configuration goes away.
    receptionCancel?.invoke()
    config = null
    mainNotificationRefreshPending = false
    _callScreen = false
    // Every waiter is rejected with the service error code; the list is copied first because it is
    // cleared afterward.
    waitingServices.toList().forEach { waiting ->
      handler.removeCallbacks(waiting.timeout)
      waiting.promise.reject("E_CALL_SERVICE", "Вызов отменён.", null)
    }
    waitingServices.clear()
    expiryTasks.values.forEach(handler::removeCallbacks)
    expiryTasks.clear()
    // Cancels every notification this state has posted, calls and messages alike.
    notificationIds.values.forEach(notificationManager(context)::cancel)
    notificationIds.clear()
    messageDeliveries.clear()
    GlimReceptionDiagnosticStore.endAnswerDiagnostics()
    calls.clear()
    actions.clear()
    pendingIntents.clear()
    ringingSession = ""
    silencedSession = null
    // The audio engine is closed and recreated lazily by audio().
    engine?.close()
    engine = null
    emit("changed", emptyMap())
  }

  fun microphone(active: Boolean) {
    if (active) {
      // Turning the microphone on requires a ready service for the current configuration; turning
      // it off is always passed on.
      if (config == null || service?.isReadyFor(config!!) != true) {
        throw IllegalStateException("Не удалось запустить службу звонков. Повторите попытку.")
      }
      service?.microphone(true)
      return
    }
    service?.microphone(false)
  }

  fun signingUpdateBlocked(): Boolean {
    // Throws unless called on the main thread, since the state it reads is only kept consistent
    // there.
    check(Looper.myLooper() == Looper.getMainLooper())
    // Blocked while any call exists, the call screen shows, recording holds focus or the engine
    // disallows recording.
    return calls.isNotEmpty() ||
      callScreen ||
      recordingFocus?.active == true ||
      engine?.recordingAllowed == false
  }

  fun listen(listener: (String, Map<String, Any?>) -> Unit): () -> Unit {
    // A random key lets the returned closure remove exactly this listener.
    val listenerId = UUID.randomUUID().toString()
    listeners[listenerId] = listener
    return { listeners.remove(listenerId) }
  }

  fun emit(event: String, payload: Map<String, Any?>) {
    // Calls from other threads are re-posted to the main thread so listeners always run there.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { emit(event, payload) }
      return
    }
    // Wakes other than "closed" and call actions keep signal work alive for 8 seconds and start
    // the bound reception work, but only with a configuration.
    if (
      (event == "wake" && payload["topic"] != "closed" || event == "callAction") &&
      config != null
    ) {
      service?.holdSignalWork(8_000L)
      receptionStart?.invoke()
    }
    if (event == "wake") ReceptionTrace.mark("wake-emit", listeners.size)
    // Iterates a copy, and one failing listener doesn't stop the others.
    listeners.values.toList().forEach {
      runCatching { it(event, payload) }
        .onFailure { if (event == "wake") ReceptionTrace.mark("wake-listener-failed") }
    }
  }

  private fun showCall(context: Context, call: NativeRuntimeCall) {
    val currentConfig = config
    // Throws when no service is ready for the current configuration; otherwise the service
    // rebuilds the call notification.
    if (currentConfig == null || service?.isReadyFor(currentConfig) != true) {
      throw IllegalStateException("Не удалось запустить службу звонков. Повторите попытку.")
    }
    service?.refreshCallNotification()
  }

  fun notifyMessage(context: Context, data: Map<String, Any>) {
    // Skips messages for another owner, or when there's no configuration or notifications are
    // disallowed.
    if (
      config == null ||
      data["owner"] != config?.owner ||
      !notificationsAllowed(context)
    ) {
      ReceptionTrace.mark("message-native-skipped")
      return
    }
    // In worker-only mode a message is posted only while the app is in front or the owner's worker
    // is active.
    if (workerConfiguration && !foreground && !GlimReceptionWorker.activeFor(config!!.owner)) {
      ReceptionTrace.mark("message-native-skipped")
      return
    }
    val messageId = (data["id"] as? String ?: "").take(256)
    if (messageId.isBlank()) throw IllegalArgumentException("Notification id required")
    // Group messages are keyed by message id, direct ones by peer and id. Example: peer P and id M
    // give "p:P:M", the form clearReadMessages accepts.
    val announcementKey = if (data["groupId"] is String) messageId else "p:${data["peer"]}:$messageId"
    val snapshot = messageAlertSnapshot(context)
    // A message already posted in this process, or recorded as announced for this owner in
    // preferences, is not shown again.
    if (messageDeliveries.seen(messageId) ||
      snapshot["owner"] == config?.owner && announcementKey in
        ((snapshot["events"] as? List<*>)?.filterIsInstance<String>() ?: emptyList())
    ) return
    val notificationId = messageDeliveries.notificationKey(messageId, data["groupId"] as? String)
    val payload = buildList {
      (data["envelopeId"] as? String)?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }?.let {
        add("envelopeId" to it)
      }
      add("notificationId" to notificationId)
      (data["peer"] as? String)?.let { add("peer" to it) }
      (data["groupId"] as? String)?.let { add("groupId" to it) }
    }.toMap()
    val open = actionIntent(context, "open", payload)
    // During a connected call with call audio ready, the message channel is prepared with sound
    // and vibration off.
    val preparedData = if (messageAlertCall() != null && audio(context).messageCallAudioReady) {
      data + mapOf("sound" to false, "vibration" to false)
    } else data
    val channel = GlimMessageChannels.prepare(context, preparedData)
    val channelId = channel.first
    val sound = channel.second
    val body = (data["body"] as? String ?: language("Новое сообщение", "New message")).take(512)
    // This content-free version is what a locked screen shows, since the full notification is
    // private.
    val publicVersion = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(android.R.drawable.sym_action_chat)
      .setContentTitle("Glim")
      .setContentText(language("Новое сообщение", "New message"))
      .build()
    val title = (data["name"] as? String ?: data["title"] as? String ?: "Glim").take(160)
    val notification = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(android.R.drawable.sym_action_chat)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(open)
      .setCategory("msg")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setSound(sound)
      .setLocalOnly(false)
      .extend(NotificationCompat.WearableExtender().setDismissalId("glim:message:$notificationId"))
      .setVibrate(longArrayOf(0, 180, 120, 180).takeIf { preparedData["vibration"] == true } ?: longArrayOf(0))
      .setPublicVersion(publicVersion)
      .setGroup("glim-unread")
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setTimeoutAfter(86_400_000)
      .build()
    NotificationManagerCompat.from(context).notify(id("message:$notificationId"), notification)
    ReceptionTrace.mark("message-native-posted")
    // Recorded only after posting, in memory and in the persisted announcement list.
    messageDeliveries.remember(messageId)
    rememberMessageAnnouncement(context, config!!.owner, announcementKey)
    GlimAppBadge.increment(context)
  }

  fun messageAlertSnapshot(context: Context): Map<String, Any?> {
    // Without a configuration, the owner last stored in preferences is used.
    val owner = config?.owner
      ?: context.getSharedPreferences("glim-message-announced", Context.MODE_PRIVATE).getString("owner", "").orEmpty()
    val preferences = context.getSharedPreferences("glim-message-announced", Context.MODE_PRIVATE)
    val sameOwner = preferences.getString("owner", "") == owner
    // Stored events from another owner, or a list that fails to parse, yield an empty list.
    val events = if (sameOwner) {
      runCatching {
        JSONArray(preferences.getString("events", "[]")).let { array ->
          (0 until array.length()).map(array::getString)
        }
      }.getOrElse { emptyList() }
    } else {
      emptyList()
    }
    return mapOf("owner" to owner, "events" to events)
  }

  private fun rememberMessageAnnouncement(context: Context, owner: String, event: String) =
    rememberMessageAnnouncements(context, owner, listOf(event))

  private fun rememberMessageAnnouncements(context: Context, owner: String, incoming: List<String>) {
    if (incoming.isEmpty()) return
    val preferences = context.getSharedPreferences("glim-message-announced", Context.MODE_PRIVATE)
    val previous = messageAlertSnapshot(context)
    val previousEvents = if (previous["owner"] == owner)
      (previous["events"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
    else emptyList()
    val incomingSet = incoming.toSet()
    // Keeps one copy of each key, moves the new ones to the end and keeps the last 2048. Example:
    // stored [a, b, c] with incoming [b, d] becomes [a, c, b, d].
    val events = (previousEvents.filterNot(incomingSet::contains) + incomingSet).takeLast(2048)
    // The list is rewritten in full under the given owner, which drops entries stored for a
    // previous owner.
    preferences.edit()
      .putString("owner", owner)
      .putString("events", JSONArray(events).toString())
      .apply()
  }

  fun notifyMissedCall(context: Context, data: Map<String, Any>) {
    val currentConfig = config ?: return
    if (data["owner"] != currentConfig.owner || !notificationsAllowed(context)) return
    val session = (data["session"] as? String ?: "").take(160)
    val peer = (data["peer"] as? String ?: "").take(64)
    // Throws when the session is blank or the peer is not 64 lowercase hex characters.
    if (session.isBlank() || !peer.matches(Regex("[a-f0-9]{64}"))) {
      throw IllegalArgumentException("Failed requirement.")
    }
    val notificationId = "missed:$session"
    // Each missed session is announced once per process.
    if (messageDeliveries.seen(notificationId)) return
    channels(context)
    val title = (data["name"] as? String ?: "Glim").take(160)
    val video = data["video"] == true
    val body = language(
      if (video) "Пропущенный видеозвонок" else "Пропущенный аудиозвонок",
      if (video) "Missed video call" else "Missed voice call",
    )
    val open = actionIntent(
      context,
      "open",
      mapOf("peer" to peer, "notificationId" to notificationId),
    )
    val notification = NotificationCompat.Builder(context, MISSED_CHANNEL)
      .setSmallIcon(android.R.drawable.sym_call_missed)
      .setContentTitle(title)
      .setContentText(body)
      .setCategory("missed_call")
      .setContentIntent(open)
      .setGroup("glim-unread")
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setLocalOnly(false)
      .extend(NotificationCompat.WearableExtender().setDismissalId("glim:missed:$session"))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build()
    // Stored under "message:missed:<session>", so clearMessage with "missed:<session>" cancels it.
    NotificationManagerCompat.from(context).notify(id("message:$notificationId"), notification)
    messageDeliveries.remember(notificationId)
    GlimAppBadge.increment(context)
  }

  fun language(ru: String, en: String): String {
    val languages = listOf("en", "de", "fr", "it")
    // Languages missing from the list give index -1, so getOrNull falls back to the English
    // argument. Example: "de" gives index 1, so "Звонки" becomes "Anrufe".
    val index = languages.indexOf(config?.language)
    return when {
      // Russian returns the source string itself.
      config?.language == "ru" -> ru
      else -> translations[ru]?.getOrNull(index) ?: en
    }
  }

  fun clearMessage(context: Context, key: String) {
    // Cancels the notification and drops the stored actions of its taps.
    notificationIds.remove("message:$key")?.let { notificationManager(context).cancel(it) }
    pendingIntents.keys
      .filter { pendingIntents[it]?.get("notificationId") == key }
      .forEach(pendingIntents::remove)
  }

  fun clearReadMessages(context: Context, owner: String, events: List<String>) {
    // Ignored for another owner or more than 1000 events.
    if (owner != config?.owner || events.size > 1_000) return
    val pattern = Regex("p:[a-f0-9]{64}:([a-f0-9]{32})")
    val matched = events.filter { pattern.matches(it) }
    // Only direct-message keys match; the trailing 32 characters, the message id, are passed to
    // clearMessage.
    matched.forEach { event -> clearMessage(context, event.takeLast(32)) }
    // Cleared keys are also stored as announced, so the same messages won't be posted again.
    rememberMessageAnnouncements(context, owner, matched)
  }

  fun validCall(session: String): NativeRuntimeCall? {
    if (config == null) return null
    val call = calls[session] ?: return null
    // An unanswered call past its expiry is finished as missed here, so callers get null.
    if (!call.answered && call.expiresAt <= System.currentTimeMillis()) {
      finishCall(session, true)
      return null
    }
    return call
  }

  fun takeCallLaunch(intent: Intent): Pair<Map<String, Any?>, NativeRuntimeCall>? {
    val id = intent.getStringExtra("glim_native_action") ?: return null
    // The extra is removed so the same intent can't be handled twice.
    intent.removeExtra("glim_native_action")
    // Removing the stored action makes each launch usable once.
    val action = pendingIntents.remove(id) ?: return null
    if (action["owner"] != config?.owner) return null
    val session = action["session"] as? String ?: return null
    val call = validCall(session)?.takeIf { !it.dismissed } ?: return null
    return action to call
  }

  fun queueCallAction(kind: String, session: String, cameraEnabled: Boolean? = null) {
    // Throws for any other action kind.
    if (kind !in setOf("answer", "decline", "end", "mute", "camera")) throw IllegalArgumentException("Failed requirement.")
    val call = validCall(session)?.takeIf { !it.dismissed } ?: return
    // Answer applies only to a ringing incoming call; camera only to an answered video call shown
    // on the call screen.
    if (kind == "answer" && (!call.incoming || call.answered || call.answering)) return
    if (kind == "camera" && (!call.answered || !call.video || !callScreen)) return
    service?.holdSignalWork(8_000L)
    // Decline and end flag the call dismissed at once, before JavaScript handles the action.
    if (kind == "decline" || kind == "end") call.dismissed = true
    // Answer, decline and end stop the ringer; mute and camera leave it alone.
    if (kind !in setOf("mute", "camera")) {
      val applicationContext = application ?: return
      audio(applicationContext).stopRinging()
    }
    val actionId = UUID.randomUUID().toString()
    // Drops the oldest action once 64 are queued.
    if (actions.size >= 64) actions.removeFirst()
    actions.addLast(buildMap<String, Any?> {
      put("id", actionId)
      put("kind", kind)
      put("owner", config?.owner ?: "")
      put("session", session)
      put("peer", call.peer)
      if (kind == "camera") cameraEnabled?.let { put("cameraEnabled", it) }
    })
    // Dismissal changes what foregroundCall shows, so the notification is refreshed and listeners
    // told.
    if (call.dismissed) {
      refreshMainCallNotification()
      emit("changed", emptyMap())
    }
    // Only the id is emitted; listeners fetch the action through consumeAction.
    emit("callAction", mapOf("id" to actionId))
  }

  fun callVisibility() = mapOf("callScreen" to callScreen, "appForeground" to mainForeground)

  internal fun messageAlertCall() =
    calls.values.firstOrNull()
      ?.takeIf { config != null && !it.dismissed && it.answered && it.connectedAtUptime > 0 }

  fun handleCallActionIntent(intent: Intent) {
    val id = intent.getStringExtra("glim_native_action") ?: return
    // Peeks first so an action of another kind stays stored for the activity path.
    val action = pendingIntents[id] ?: return
    if (action["kind"] !in setOf("decline", "end")) return
    // The action is used up before the owner check, so a stale tap can't be replayed.
    pendingIntents.remove(id)
    if (action["owner"] != config?.owner) return
    queueCallAction(
      action["kind"] as String,
      action["session"] as? String ?: return,
      null,
    )
  }

  fun handleIntent(intent: Intent, activity: Activity?) {
    val id = intent.getStringExtra("glim_native_action") ?: return
    intent.removeExtra("glim_native_action")
    val action = pendingIntents.remove(id) ?: return
    if (action["owner"] != config?.owner) return
    // The action map is queued with its owner key; consumeAction filters by owner and strips it.
    val session = action["session"] as? String
    if (session != null) {
      val call = calls[session] ?: return
      // An expired unanswered call is finished as missed and its tap is dropped.
      if (!call.answered && call.expiresAt <= System.currentTimeMillis()) {
        finishCall(session, true)
        return
      }
      // Decline and end mark the call dismissed before the action is queued.
      if (action["kind"] in setOf("decline", "end")) call.dismissed = true
      if (action["kind"] in setOf("answer", "decline", "end")) {
        val applicationContext = application ?: return
        audio(applicationContext).stopRinging()
      }
    }
    if (actions.size >= 64) actions.removeFirst()
    actions.addLast(action)
    // Taps without a session report a notification open; call taps report a call action.
    emit(if (session == null) "notificationOpen" else "callAction", mapOf("id" to id))
  }
}
