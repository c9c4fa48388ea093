package app.dalderen.start

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.dalderen.host.AndroidKeyStoreStandIn
import app.dalderen.host.HostDirectorySyncStandIn
import app.dalderen.messenger.MainActivity
import app.dalderen.messenger.MainApplication
import app.dalderen.server.GlimServer
import expo.modules.ExpoReactHostFactory
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as a phone starts it (MainApplication from the manifest, MainActivity created and resumed, the React host
 * and its Expo modules), and the JS side played from lines of calls: `Module.function(json, ...)` or
 * `intent <action> <component> <json extras>`, or `push <host file> <app path>`; $CACHE and $FILES name the app's
 * cache and files folders, $SERVER the origin of the server stand-in.
 */
class StartSession(private val out: PrintStream) : AutoCloseable {
  val application = RuntimeEnvironment.getApplication() as MainApplication
  val server = GlimServer().apply { start() }

  init {
    // A new process holds no host yet (tests start several apps in one JVM).
    ExpoReactHostFactory.reactHost = null
    AndroidKeyStoreStandIn.install()
    HostDirectorySyncStandIn.install()
  }

  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val appContext: AppContext

  init {
    val host = application.reactHost
    check(host.start().waitForCompletion(30, TimeUnit.SECONDS)) { "The React host did not start" }
    appContext = requireNotNull(host.currentReactContext?.getNativeModule(NativeModulesProxy::class.java)).appContext
    appContext.eventListener = { module, name, body -> print("event $module.$name ${json(body)}") }
  }

  fun play(line: String) {
    val text = line.trim().replace("\$CACHE", application.cacheDir.path).replace("\$FILES", application.filesDir.path)
        .replace("\$SERVER", server.origin.toString().removeSuffix("/"))
    if (text.isEmpty() || text.startsWith("#")) return
    if (text.startsWith("intent ")) return intent(text.removePrefix("intent ").trim())
    if (text.startsWith("push ")) return push(text.split(Regex("\\s+")))
    // `name = Module.function(...)` keeps the result; `${name}` or `${name.key}` puts it (as JSON) into later lines.
    val bound = Regex("""^(\w+)\s*=\s*(\w+\.\w+\(.*)$""").matchEntire(text)
    val call = Regex("""^(\w+)\.(\w+)\((.*)\)$""").matchEntire(bound?.groupValues?.get(2) ?: text)
    if (call == null) return print("$text !! ERR_CALL_SYNTAX: expected Module.function(json, ...)")
    val (module, function, arguments) = call.destructured
    val label = "$module.$function"
    val args = try {
      plain(JSONArray("[${substitute(arguments)}]")) as List<*>
    } catch (error: Exception) {
      return print("$label !! ERR_CALL_SYNTAX: ${error.message}")
    }
    val result = CompletableFuture<String>()
    appContext.callFunction(module, function, args, object : Promise {
      override fun resolve(value: Any?) {
        bound?.let { values[it.groupValues[1]] = value }
        result.complete("$label -> ${json(value)}")
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.complete("$label !! $code: $message")
      }
    })
    print(await(result))
  }

  private val values = HashMap<String, Any?>()

  private fun substitute(text: String): String = text.replace(Regex("""\$\{(\w+)((?:\.\w+)*)\}""")) { match ->
    val path = match.groupValues[2].split('.').filter { it.isNotEmpty() }
    json(path.fold(values[match.groupValues[1]]) { value, key -> (value as? Map<*, *>)?.get(key) })
  }

  /** Runs the main looper until the future is done, as the app's main thread would meanwhile. */
  fun <T> await(future: CompletableFuture<T>, seconds: Long = 120): T {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!future.isDone) {
      // The app's clock moves on while it waits, as a phone's would: media3's players schedule their work by it.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2))
      check(System.nanoTime() < deadline) { "No answer within $seconds s" }
      Thread.sleep(2)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return future.get()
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
          else -> intent.putExtra(key, value.toString())
        }
      }
    }
    val name = parts.getOrNull(1)?.let { if (it.startsWith(".")) application.packageName + it else it }
    val type = name?.let { Class.forName(it) }
    if (name != null) intent.component = ComponentName(application, name)
    when {
      type == null -> application.sendBroadcast(intent)
      Activity::class.java.isAssignableFrom(type) -> Robolectric.buildActivity(type.asSubclass(Activity::class.java), intent).setup()
      Service::class.java.isAssignableFrom(type) ->
        Robolectric.buildService(type.asSubclass(Service::class.java), intent).create().startCommand(0, 1)
      BroadcastReceiver::class.java.isAssignableFrom(type) ->
        (type.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(application, intent)
      else -> return print("intent !! ERR_INTENT: $name is not an activity, service or receiver")
    }
    shadowOf(Looper.getMainLooper()).idle()
    print("intent ${parts[0]} -> sent")
  }

  @Synchronized
  private fun print(text: String) = out.println(text)

  override fun close() {
    appContext.onDestroy()
    server.close()
    out.flush()
  }

  companion object {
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
