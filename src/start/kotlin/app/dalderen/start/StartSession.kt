package app.dalderen.start

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.dalderen.androidruntime.AndroidRuntimeState
import app.dalderen.host.AndroidKeyStoreStandIn
import app.dalderen.host.HostOsStandIn
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import app.dalderen.server.events
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.firebase.messaging.FcmBroadcastProcessor
import app.dalderen.host.HostDirectorySyncStandIn
import app.dalderen.messenger.MainActivity
import app.dalderen.messenger.MainApplication
import app.dalderen.messenger.R
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import app.dalderen.server.GlimServer
import expo.modules.ExpoReactHostFactory
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.io.PrintStream
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/**
 * The app as a phone starts it (MainApplication from the manifest, MainActivity created and resumed, the React host
 * and its Expo modules), and the JS side played from lines of calls: `Module.function(json, ...)` or
 * `intent <action> <component> <json extras>`, or `push <host file> <app path>`, or `share <bridge message>`; $CACHE and $FILES name the app's
 * cache and files folders, $SERVER the origin of the server stand-in ($HTTPS_SERVER over TLS), $NOW (or $NOW+ms) the phone's time in ms;
 * `NAME = Module.function(...)` keeps a result for later lines. The phone meanwhile starts and stops the
 * services the app asks for, has a network for its work, and runs the app's headless JS tasks with the calls that
 * `task <key> <call>; <call>` lines give them.
 */
class StartSession(private val out: PrintStream) : AutoCloseable {
  val application = RuntimeEnvironment.getApplication() as MainApplication
  val server = GlimServer().apply { start() }
  val phone = CallsPhone(application)
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private var startId = 0
  private val latestStarts = HashMap<String, Int>()
  private val tasks = HashMap<String, List<String>>()
  private val javaScript = Executors.newSingleThreadExecutor { Thread(it, "js").apply { isDaemon = true } }
  private val workExecutor = Executors.newFixedThreadPool(2)
  private val runningTasks = AtomicInteger()

  init {
    // The settings that point the app at the server stand-in.
    application.getSharedPreferences("glim-signing-update", 0).edit()
        .putString("source", server.origin.resolve("api/signing-update/").toString()).commit()
  }

  init {
    // A new process holds no host yet (tests start several apps in one JVM).
    ExpoReactHostFactory.reactHost = null
    AndroidKeyStoreStandIn.install()
    HostOsStandIn.install()
    // The app's API origin is the server stand-in; work runs on its own threads.
    System.setProperty("glim.apiOrigin", server.origin.toString().removeSuffix("/"))
    // The phone trusts the certificate of the stand-in's TLS side: a setting makes it the trust store of its TLS clients.
    val trust = File.createTempFile("glim-trust", ".p12").apply { deleteOnExit() }
    val keyStore = KeyStore.getInstance("PKCS12").apply { load(null) }
    keyStore.setCertificateEntry("server", server.certificate)
    trust.outputStream().use { keyStore.store(it, "glim-phone".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", trust.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "glim-phone")
    // The phone's storage has room (Robolectric reports none): 4 GiB free where the app stages files.
    ShadowStatFs.registerStats(application.cacheDir, 1 shl 20, 1 shl 20, 1 shl 20)
    // Installing the app grants its install-time permissions; the runtime ones wait for the user (`grant`). The phone
    // keeps when it was installed.
    shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
        .apply { firstInstallTime = System.currentTimeMillis(); lastUpdateTime = firstInstallTime }
    application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions.orEmpty().filter { it.removePrefix("android.permission.") !in RUNTIME_PERMISSIONS }
        .forEach { shadowOf(application).grantPermissions(it) }
    // Firebase starts from the app's google-services strings, as its start provider does (Robolectric runs no providers;
    // a new process holds no Firebase app yet).
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(application, FirebaseOptions.Builder().setApplicationId(application.getString(R.string.google_app_id))
        .setApiKey(application.getString(R.string.google_api_key)).setProjectId(application.getString(R.string.project_id))
        .setGcmSenderId(application.getString(R.string.gcm_defaultSenderId)).build())
    WorkManagerTestInitHelper.initializeTestWorkManager(application,
        Configuration.Builder().setExecutor(workExecutor).build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
    HostDirectorySyncStandIn.install()
    // The app's own services are bound as Android binds them: created, their onBind binder handed to the connection,
    // unbound and destroyed when the last connection is released (Robolectric's real bound services).
    System.setProperty("robolectric.bindRealServices", "true")
  }

  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also(phone::opened).get()
  val appContext: AppContext

  init {
    val host = application.reactHost
    check(host.start().waitForCompletion(30, TimeUnit.SECONDS)) { "The React host did not start" }
    appContext = requireNotNull(host.currentReactContext?.getNativeModule(NativeModulesProxy::class.java)).appContext
    appContext.eventListener = { module, name, body -> print("event $module.$name ${json(body)}") }
    (host.currentReactContext as ReactContext).javaScript = ::javaScriptCall
  }

  /** Results kept by `NAME = Module.function(...)` lines (and the last result as LAST); later lines read them as
   * `$NAME` or `$NAME.key.0.key`. */
  private val results: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap<String, Any?>())

  fun play(line: String) {
    if (line.isBlank() || line.trim().startsWith("#")) return
    val text = try {
      substitute(line)
    } catch (error: Exception) {
      return print("${line.trim()} !! ERR_CALL_SYNTAX: ${error.message}")
    }
    if (text.isEmpty() || text.startsWith("#")) return
    if (text.startsWith("intent ")) return intent(text.removePrefix("intent ").trim())
    if (text.startsWith("push ")) return push(text.split(Regex("\\s+")))
    if (text.startsWith("task ")) return text.removePrefix("task ").trim().split(Regex("\\s+"), 2).let {
      tasks[it[0]] = it.getOrElse(1) { "" }.split(";").map(String::trim).filter(String::isNotEmpty)
    }
    if (text.startsWith("wait ")) return waitFor(text.removePrefix("wait ").trim().toLong())
    if (text.startsWith("playservices ")) return GoogleRegistrationStandIn.playServices(text.removePrefix("playservices ").trim() != "off")
    if (text.startsWith("grant ")) return shadowOf(application).grantPermissions(text.removePrefix("grant ").trim())
    if (text.startsWith("server ")) return serverLine(text.removePrefix("server ").trim())
    if (text == "pick" || text.startsWith("pick ")) return text.split(Regex("\\s+")).drop(1).let { phone.picked = it }
    if (text == "sounds") return print("sounds -> ${json(phone.sounds())}")
    if (text == "screens") return print("screens -> ${json(phone.screenStates())}")
    if (text == "screen") return phone.screen().forEach(::print)
    if (text == "dialog" || text.startsWith("dialog ")) return dialog(text.removePrefix("dialog").trim())
    if (text == "deny fullScreenIntent") return shadowOf(application).denyPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
    if (text == "badges off") return badgesOff()
    if (text == "background" || text == "foreground") return phone.run { if (text == "background") background() else foreground() }
        .also { print("$text -> ${json(phone.top()?.javaClass?.simpleName)}") }
    if (text.startsWith("notification ")) return tap(text.removePrefix("notification ").trim())
    val assignment = Regex("""^(\w+)\s*=\s*(.*)$""").matchEntire(text)
    if (assignment != null && assignment.groupValues[2].startsWith("share ")) return share(assignment.groupValues[2], assignment.groupValues[1])
    if (assignment != null) return callLine(assignment.groupValues[2], assignment.groupValues[1])
    if (text.startsWith("share ")) return share(text, null)
    callLine(text, null)
  }

  private fun substitute(line: String) = line.trim().replace("\$CACHE", application.cacheDir.path)
      .replace("\$FILES", application.filesDir.path).replace("\$SERVER", server.origin.toString().removeSuffix("/"))
      .replace("\$HTTPS_SERVER", server.origin.newBuilder().scheme("https").build().toString().removeSuffix("/"))
      .replace(Regex("\\\$NOW(\\+\\d+)?")) { (System.currentTimeMillis() + (it.groupValues[1].toLongOrNull() ?: 0)).toString() }
      .replace(Regex("""\$\{(\w+)((?:\.\w+)*)\}""")) { found ->
        val (name, path) = found.destructured
        json(path.split('.').drop(1).fold(results[name], ::step))
      }
      .replace(Regex("""\$(\w+)((?:\.\w+)*)""")) { found ->
        val (name, path) = found.destructured
        if (name !in results) found.value
        else path.split('.').drop(1).fold(results[name], ::step).let { if (it is String) it else json(it) }
      }

  /** One level into a kept result (JSON text counts as the value it holds). */
  private fun step(value: Any?, key: String): Any? = when (val item = if (value is String) plain(JSONTokener(value).nextValue()) else value) {
    is List<*> -> item[key.toInt()]
    is Map<*, *> -> item[key]
    else -> throw IllegalArgumentException("no .$key in ${json(value)}")
  }

  /** A module function's refusal: its code and message. */
  class Refused(val code: String, message: String?) : Exception(message)

  /** Calls a module function as JS would; the future holds its result, or fails with [Refused]. */
  fun invoke(module: String, function: String, args: List<Any?>): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val native = (application.reactHost.currentReactContext as ReactContext).nativeModules.firstOrNull { it.getName() == module }
    if (native != null) return result.apply { runCatching { complete(invokeNative(native, function, args)) }.onFailure(::completeExceptionally) }
    appContext.callFunction(module, function, args, object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(Refused(code, message))
      }
    })
    return result
  }

  /** The React native module JS listens to through its device events (JS's NativeEventEmitter of the module it calls). */
  @Volatile private var listening = "RCTDeviceEventEmitter"

  /**
   * Calls a React native module's method as React Native's bridge does: the @ReactMethod of that name, JS arrays and
   * objects handed over as ReadableArray and ReadableMap, numbers as the parameter's number type.
   */
  private fun invokeNative(module: NativeModule, function: String, args: List<Any?>): Any? {
    val method = module.javaClass.methods.firstOrNull { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
        ?: throw Refused("ERR_FUNCTION_NOT_FOUND", "No function '$function' in module '${module.getName()}'")
    if (args.size != method.parameterCount) throw Refused("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but ${method.parameterCount} was expected")
    listening = module.getName()
    val values = args.zip(method.parameterTypes) { value, type ->
      when (value) {
        is List<*> -> Arguments.fromList(value)
        is Map<*, *> -> Arguments.makeNativeMap(value.mapKeys { it.key as String })
        is Number -> if (type == Int::class.javaPrimitiveType) value.toInt() else value.toDouble()
        else -> value
      }
    }
    return try {
      method.invoke(module, *values.toTypedArray())
    } catch (error: Exception) {
      throw Refused("ERR_UNEXPECTED", ((error as? java.lang.reflect.InvocationTargetException)?.cause ?: error).message)
    }
  }

  /** Calls a module function and waits for it: its result, or the [Refused] thrown. */
  fun call(module: String, function: String, vararg args: Any?): Any? = try {
    await(invoke(module, function, args.toList()))
  } catch (error: ExecutionException) {
    throw error.cause!!
  }

  private fun callLine(text: String, keep: String?) {
    val call = Regex("""^(\w+)\.(\w+)\((.*)\)$""").matchEntire(text)
    if (call == null) return print("$text !! ERR_CALL_SYNTAX: expected Module.function(json, ...)")
    val (module, function, arguments) = call.destructured
    val label = "$module.$function"
    val args = try {
      plain(JSONArray("[$arguments]")) as List<*>
    } catch (error: Exception) {
      return print("$label !! ERR_CALL_SYNTAX: ${error.message}")
    }
    val result = invoke(module, function, args).handle { value, error ->
      if (error is Refused) return@handle "$label !! ${error.code}: ${error.message}"
      results["LAST"] = value
      keep?.let { results[it] = value }
      "$label -> ${json(value)}"
    }
    print(await(result))
    phone.startActivities()
  }

  /** `notification <name>`: the user taps that part of the newest notification having it (CallsPhone.tap). */
  private fun tap(name: String) {
    val pending = phone.tap(name) ?: return print("notification !! ERR_NOTIFICATION: no posted notification has $name")
    pending.send()
    shadowOf(Looper.getMainLooper()).idle()
    phone.startActivities()
    print("notification $name -> sent")
  }

  /** `dialog` prints the dialog the app shows (title, message, buttons); `dialog <button>` taps that button. */
  private fun dialog(button: String) {
    val shown = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog
        ?: return print("dialog !! ERR_DIALOG: no dialog is shown")
    val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
        .mapNotNull(shown::getButton).filter(View::isShown)
    if (button.isEmpty()) return print("dialog -> ${json(mapOf("title" to shadowOf(shown).title?.toString(),
        "message" to shadowOf(shown).message?.toString(), "buttons" to buttons.map { it.text.toString() }))}")
    val tapped = buttons.firstOrNull { it.text.toString() == button } ?: return print("dialog !! ERR_DIALOG: no button $button")
    tapped.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    phone.startActivities()
    print("dialog $button -> tapped")
  }

  /** `badges off`: the user turns badges off on the app's message channel, in the system's channel settings. */
  private fun badgesOff() {
    val channel = application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(AndroidRuntimeState.MESSAGE_CHANNEL)
        ?: return print("badges !! ERR_CHANNEL: the app has no message channel yet")
    channel.setShowBadge(false)
    print("badges off -> ${channel.id}")
  }

  /** Runs the main looper (and the phone) until the future is done, as the app's main thread would meanwhile. */
  fun <T> await(future: CompletableFuture<T>, seconds: Long = 120): T {
    if (Looper.myLooper() != Looper.getMainLooper()) return future.get(seconds, TimeUnit.SECONDS)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!future.isDone) {
      // The app's clock moves on while it waits, as a phone's would: media3's players schedule their work by it.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2))
      runPhone(false)
      check(System.nanoTime() < deadline) { "No answer within $seconds s" }
      Thread.sleep(2)
    }
    shadowOf(Looper.getMainLooper()).idle()
    runPhone(true)
    return future.get()
  }

  /**
   * `wait <ms>`: the phone runs on for that long, its clock moving with it (the server's events arrive, timers fire,
   * work and headless tasks run). In a headless task's calls it is the task's JS awaiting that long.
   */
  fun waitFor(milliseconds: Long) {
    if (Looper.myLooper() != Looper.getMainLooper()) return Thread.sleep(milliseconds)
    val start = System.nanoTime()
    var moved = 0L
    var rounds = 0
    while (moved < milliseconds) {
      val now = minOf(milliseconds, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start))
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - moved))
      moved = now
      runPhone(rounds++ % 25 == 0)
      Thread.sleep(2)
    }
  }

  /**
   * What the system does between the app's steps: starts the services the app started (one instance per service,
   * each start another onStartCommand), destroys those stopped, and, since the phone has a network, meets the
   * constraints of enqueued work.
   */
  private fun runPhone(work: Boolean) {
    phone.answerPicker(activity)
    val shadow = shadowOf(application)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      val name = intent.component?.className
          ?: application.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: continue
      val controller = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
      }
      controller.withIntent(intent).startCommand(0, ++startId)
      latestStarts[name] = startId
    }
    while (true) {
      val intent = shadow.nextStoppedService ?: break
      services.remove(intent.component?.className)?.destroy()
    }
    // As Android does, stopSelf(startId) stops a service only when startId is its latest start; stopSelf() always does.
    services.entries.filter { shadowOf(it.value.get()).run { isStoppedBySelf && (stopSelfId == 0 || stopSelfId == latestStarts[it.key]) } }.forEach {
      services.remove(it.key)
      it.value.destroy()
    }
    if (!work) return
    // Once a step (not each round of the loop): the notifications posted since, in the order the phone saw them.
    phone.notice()
    val workManager = WorkManager.getInstance(application)
    val driver = WorkManagerTestInitHelper.getTestDriver(application) ?: return
    workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach {
      runCatching { driver.setAllConstraintsMet(it.id) }
    }
  }

  /** The JS side of the React context: runs a headless task with the calls its `task` line gave it. */
  private fun javaScriptCall(module: String, method: String, args: List<Any?>) {
    if (module == "RCTDeviceEventEmitter") return print("event $listening.${args[0]} ${json((args[1] as? ReadableArray)?.toArrayList() ?: args[1])}")
    val context = application.reactHost.currentReactContext as ReactContext
    if (method == "cancelHeadlessTask") return print("task ${args[1]} cancelled")
    if (method != "startHeadlessTask") return
    val taskId = args[0] as Int
    val key = args[1] as String
    val data = (args[2] as ReadableMap).toHashMap()
    print("task $key ${json(data)}")
    runningTasks.incrementAndGet()
    javaScript.execute {
      try {
        val calls = tasks[key]
        if (calls == null) print("task $key !! no task registered under this key")
        calls?.forEach { call ->
          play(data.entries.fold(call) { line, (name, value) ->
            line.replace("\$$name", if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString())
          })
        }
      } catch (closing: InterruptedException) {
        // The start ends while the task's JS still waits.
      } finally {
        // As React Native's JS does when the task's promise settles: the native side hears it finished.
        HeadlessJsTaskContext.getInstance(context).run { if (isTaskRunning(taskId)) finishTask(taskId) }
        runningTasks.decrementAndGet()
      }
    }
  }

  /** `server send <json>` publishes an event to the open event sockets; `server close <code>` ends their sessions. */
  private fun serverLine(text: String) {
    val (command, argument) = text.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
    val sockets = server.events.authenticated.size
    when (command) {
      "send" -> server.events.send(argument)
      "close" -> server.events.close(argument.toInt(), "closed by the server")
      else -> return print("server !! ERR_SERVER: unknown command $command")
    }
    print("server $command -> $sockets sockets")
  }

  /** `push <host file> <app path>`: copies a file of this machine into the app's storage, as adb push would. */
  private fun push(parts: List<String>) {
    val target = File(parts[2])
    target.parentFile?.mkdirs()
    File(parts[1]).copyTo(target, overwrite = true)
    print("push ${target.name} -> ${target.length()} bytes")
  }

  private fun intent(text: String) {
    val parts = text.split(Regex("\\s+"), 3)
    val intent = Intent(parts[0])
    if (parts.size > 2) {
      val extras = JSONObject(parts[2])
      extras.keys().forEach { key ->
        when (val value = extras.get(key)) {
          is Boolean -> intent.putExtra(key, value)
          is Int -> intent.putExtra(key, value)
          is Long -> intent.putExtra(key, value)
          is Double -> intent.putExtra(key, value)
          // Shared content (content: URIs, one or a list) comes with a read grant, as a sending app gives it.
          is JSONArray -> intent.putParcelableArrayListExtra(key, ArrayList((0 until value.length()).map { Uri.parse(value.getString(it)) }))
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          is String -> if (value.startsWith("content:")) intent.putExtra(key, Uri.parse(value)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              else intent.putExtra(key, value)
          else -> intent.putExtra(key, value.toString())
        }
      }
    }
    val name = parts.getOrNull(1)?.let { if (it.startsWith(".")) application.packageName + it else it }
    val type = name?.let { Class.forName(it) }
    if (name != null) intent.component = ComponentName(application, name)
    when {
      type == null -> application.sendBroadcast(intent)
      Activity::class.java.isAssignableFrom(type) ->
        opened = Robolectric.buildActivity(type.asSubclass(Activity::class.java), intent).setup().also(phone::opened).get()
      // An FCM message from Google Play services: Firebase's receiver hands it to the app's messaging service (as
      // for a message delivered in the foreground, which it starts rather than binds).
      intent.action == "com.google.android.c2dm.intent.RECEIVE" -> {
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        val delivered = FcmBroadcastProcessor(application).process(intent)
        while (!delivered.isComplete) Thread.sleep(2)
        runPhone(false)
      }
      Service::class.java.isAssignableFrom(type) -> {
        application.startService(intent)
        runPhone(false)
      }
      BroadcastReceiver::class.java.isAssignableFrom(type) ->
        (type.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(application, intent)
      else -> return print("intent !! ERR_INTENT: $name is not an activity, service or receiver")
    }
    shadowOf(Looper.getMainLooper()).idle()
    print("intent ${parts[0]} -> sent")
  }

  /** The activity the last `intent` line opened. */
  private var opened: Activity? = null

  /**
   * `share <message>`: the page of the open share window posts a bridge message ({"id", "op", "args"}) to its
   * `GlimShare` interface, and the reply the window sends through `window.__glimShareReply` prints (`finish` and
   * `cancel` get none). No JS runs under Robolectric, so this line plays the page.
   */
  private fun share(text: String, keep: String?) {
    val message = JSONObject(text.removePrefix("share ").trim())
    val op = message.optString("op")
    fun find(view: View?): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
      (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    // The window shows its page once it has read the account context (on a worker).
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    var found = find(opened?.window?.decorView)
    while (found == null && opened?.isFinishing == false && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(2)
      found = find(opened?.window?.decorView)
    }
    fun shown(view: View?): List<String> = (view as? TextView)?.let { listOf(it.text.toString()) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } }.orEmpty()
    val web = found ?: return print("share $op !! ERR_SHARE: no share page is open ${shown(opened?.window?.decorView)}")
    val page = shadowOf(web)
    val before = page.lastEvaluatedJavascript
    val bridge = page.getJavascriptInterface("GlimShare")
    bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message.toString())
    if (op == "finish" || op == "cancel") {
      shadowOf(Looper.getMainLooper()).idle()
      return print("share $op -> ${if (opened!!.isFinishing) "closed" else "open"}")
    }
    val reply = CompletableFuture<JSONArray>()
    val prefix = "window.__glimShareReply.apply(null,[${message.getInt("id")},"
    Thread {
      while (!reply.isDone) {
        val script = page.lastEvaluatedJavascript
        if (script !== before && script?.startsWith(prefix) == true) reply.complete(JSONArray(script.substring(script.indexOf('[')).removeSuffix(")")))
        Thread.sleep(2)
      }
    }.start()
    val (result, error) = try { await(reply) } finally { reply.cancel(false) }.let { plain(it.get(1)) to it.opt(2) }
    if (error != JSONObject.NULL) return print("share $op !! $error")
    results["LAST"] = result
    keep?.let { results[it] = result }
    print("share $op -> ${json(result)}")
  }

  @Synchronized
  private fun print(text: String) = out.println(text)

  override fun close() {
    appContext.onDestroy()
    javaScript.shutdownNow()
    workExecutor.shutdown()
    services.values.toList().forEach { it.destroy() }
    shadowOf(Looper.getMainLooper()).idle()
    server.close()
    out.flush()
  }

  companion object {
    private val RUNTIME_PERMISSIONS = ("POST_NOTIFICATIONS RECORD_AUDIO CAMERA READ_CONTACTS WRITE_CONTACTS ACCESS_FINE_LOCATION " +
        "ACCESS_COARSE_LOCATION ACCESS_BACKGROUND_LOCATION READ_MEDIA_IMAGES READ_MEDIA_VIDEO READ_MEDIA_AUDIO " +
        "READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE BLUETOOTH_CONNECT READ_PHONE_STATE CALL_PHONE SEND_SMS").split(" ")

    fun plain(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      else -> JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")
    }
  }
}
