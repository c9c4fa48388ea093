package app.dalderen.accountcrypto

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.dalderen.media.GlimMediaV2ShareBridge
import app.dalderen.media.GlimSharedMediaPreparer
import app.dalderen.securemessaging.GlimSecureShareGateway
import compat.WindowLayoutCompat
import diagnostics.CrashReporter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

class GlimShareActivity : Activity() {
    private lateinit var store: GlimShareStore
    private var owner = ""
    private var contextIdentity = ""
    internal val windowState = GlimShareWindowState()
    internal lateinit var host: FrameLayout
    internal lateinit var nativePanel: LinearLayout
    internal var web: WebView? = null
    private var startupTimeout: Runnable? = null
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var inputConnection: HttpURLConnection? = null
    @Volatile private var serviceIdentityCall: Call? = null
    @Volatile private var transportOrigin: URL? = null
    @Volatile internal var alive = true
    private val ui = Handler(Looper.getMainLooper())
    private val mediaPreparerLazy = kotlin.lazy { GlimSharedMediaPreparer(this) }
    private val mediaPreparer: GlimSharedMediaPreparer by mediaPreparerLazy
    private val mediaV2Owner = kotlin.lazy { GlimMediaV2ShareBridge(this) }
    private val mediaV2: GlimMediaV2ShareBridge by mediaV2Owner
    private val worker = Executors.newSingleThreadExecutor()
    internal val uploadWorker = Executors.newFixedThreadPool(2)
    private val mediaV2UploadWorker = Executors.newFixedThreadPool(2)
    private val mediaV2ControlWorker = Executors.newSingleThreadExecutor()
    internal val uploadRuns = GlimShareUploadRun()
    internal val uploadLease = ThreadLocal<GlimShareUploadRun.Lease>()
    private val inputWorker = Executors.newSingleThreadExecutor()
    private val avatarWorker = Executors.newSingleThreadExecutor()
    internal val workQueues = GlimShareWorkQueues(
        worker,
        mediaV2UploadWorker,
        mediaV2ControlWorker,
        inputWorker,
        avatarWorker,
    )
    @Volatile internal var inputFailed = false
    private val files = LinkedHashMap<String, File>()
    private val directVideoUris = LinkedHashMap<String, Uri>()
    private val directVideoHandles = LinkedHashMap<String, ParcelFileDescriptor>()
    private val descriptors = JSONArray()
    private val inputLock = Any()
    @Volatile internal var inputReady = false
    @Volatile private var inputStarted = false
    private val preparedIds = LinkedHashSet<String>()
    private val preparationReasons = LinkedHashMap<String, String>()
    private var inputPrepared = false
    private var staging: File? = null
    private var sharedText = ""
    private var preparationSettings: JSONObject? = null
    private var preparationOriginalIds: Set<String>? = null
    internal val operationPage = ThreadLocal<Int>()

    // Fails once this run is closed, interrupted, superseded or no longer matches the stored account.
    internal fun active() {
        // A thread running under an upload lease fails here first, once that lease has been
        // cancelled or superseded.
        uploadLease.get()?.check()
        check(alive && !Thread.currentThread().isInterrupted)
        // Only threads that set operationPage are tied to a window generation. On other threads
        // this check is skipped.
        operationPage.get()?.let { page -> check(windowState.accepts(page)) }
        // The identity string of the stored context must match the one taken at startup. Any
        // change to the token, keys, URL or owner ends the run.
        check(identity(store.owner(owner)) == contextIdentity)
    }

    // Accepts only an announcement of exactly {"id": <string>} naming a progressive upload job.
    private fun authorizeFileAnnouncement(data: JSONObject?, gateway: GlimSecureShareGateway) {
        // Any extra key, a missing key, or a non-string id rejects the announcement.
        require(data != null && data.keys().asSequence().toSet() == setOf("id") && data.get("id") is String)
        val id = data.getString("id")
        val job = personalUploadJob(id)
        // Numeric 1 passes whether stored as 1 or 1.0. A string "1" or a boolean fails, because
        // opt does not yield a Number for them.
        require((job.opt("progressive") as? Number)?.toDouble() == 1.0)
        legacyTarget(job.getJSONObject("target"), gateway)
    }

    private fun bindConnection(conn: HttpURLConnection): AutoCloseable {
        val lease = uploadLease.get()
        // With a lease, the lease owns the disconnect. Without one, the connection is published so
        // closeShare and error can abort it.
        return if (lease != null) lease.bind { conn.disconnect() } else {
            connection = conn
            AutoCloseable {
                // Clears the field only if it still holds this connection, so closing an older
                // connection never forgets a newer one.
                if (connection === conn) connection = null
            }
        }
    }

    private fun bootstrap() {
        // Each start gets a new page. Results that arrive for an older page are dropped.
        val page = windowState.begin()
        panel("Подготавливаем окно отправки…\nPreparing sharing…", false)
        watchStartup(page)
        worker.execute {
            try {
                val context = store.context()
                val owner = context.getString("owner")
                val contextIdentity = identity(context)
                runOnUiThread {
                    // owner and contextIdentity are assigned only for a live, current page,
                    // because active() compares against them.
                    if (alive && windowState.accepts(page)) {
                        this.owner = owner
                        this.contextIdentity = contextIdentity
                        try {
                            if (context.optBoolean("protected")) {
                                // The credential prompt can take any amount of time, so the
                                // startup timeout must not fire while it is showing.
                                stopStartupWatchdog()
                                val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                                val intent = keyguard.createConfirmDeviceCredentialIntent("Glim", null)
                                    ?: throw IllegalStateException("Device authentication unavailable")
                                // Request code 71 carries the device credential confirmation result.
                                startActivityForResult(intent, 71)
                            } else {
                                loadInput()
                            }
                        } catch (e: Throwable) {
                            error()
                        }
                    }
                }
            } catch (e: Throwable) {
                // alive is not checked here because error() checks it itself.
                runOnUiThread {
                    if (windowState.accepts(page)) {
                        error()
                    }
                }
            }
        }
    }

    internal fun closeShare() {
        if (!alive) return
        // alive is cleared first, so workers calling active() fail before their connections are
        // cut.
        alive = false
        windowState.close()
        stopStartupWatchdog()
        uploadRuns.close()
        connection?.disconnect()
        inputConnection?.disconnect()
        serviceIdentityCall?.cancel()
        mediaPreparer.close()
        // closeShare may run on a worker thread, so finish() is posted to the UI thread.
        runOnUiThread {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun configureWindowInsets() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 30) WindowLayoutCompat.layoutEdgeToEdge(window)
        else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The light-bar flags are added on every API level, on top of whichever layout path ran
        // above.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        host.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val visible = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
                view.setPadding(visible.left, visible.top, visible.right, visible.bottom)
                insets
            } else {
                val cutout = insets.displayCutout
                // Each side takes the larger inset. For example, a 24 px status bar under an 80 px
                // cutout pads the top by 80.
                val left = maxOf(insets.systemWindowInsetLeft, cutout?.safeInsetLeft ?: 0)
                val top = maxOf(insets.systemWindowInsetTop, cutout?.safeInsetTop ?: 0)
                val right = maxOf(insets.systemWindowInsetRight, cutout?.safeInsetRight ?: 0)
                val bottom = maxOf(insets.systemWindowInsetBottom, cutout?.safeInsetBottom ?: 0)
                view.setPadding(left, top, right, bottom); insets
            }
        }
        host.requestApplyInsets()
    }

    private fun disposeWeb() {
        val old = web ?: return
        web = null
        host.removeView(old)
        // Errors while tearing down are reported and not rethrown, so the caller can still show
        // its panel.
        try { old.removeJavascriptInterface("GlimShare"); old.destroy() } catch (t: Throwable) { CrashReporter.report(t) }
    }

    private fun error() = runOnUiThread {
        if (alive) {
            windowState.fail(windowState.generation)
            stopStartupWatchdog()
            connection?.disconnect()
            uploadRuns.cancelCurrent()
            disposeWeb()
            panel(
                "Откройте Glim и войдите в аккаунт, затем повторите отправку.\nOpen Glim and sign in, then try sharing again.",
                false,
            )
        }
    }

    internal fun failWindow(page: Int) {
        if (!alive) return
        // fail returns false for a stale or already failed page, and in that case nothing is torn
        // down.
        if (windowState.fail(page)) {
            stopStartupWatchdog()
            connection?.disconnect(); uploadRuns.cancelCurrent(); disposeWeb()
            panel(
                if (windowState.everReady) "Окно отправки было закрыто системой. Откройте Glim, чтобы проверить или продолжить сохранённую отправку.\nThe sharing window stopped. Open Glim to check or resume your saved send."
                else "Не удалось открыть окно отправки. Повторите попытку или закройте окно.\nCould not open sharing. Retry or close this window.",
                windowState.mayRetry() && !inputFailed,
            )
        }
    }
    /**
     * A missing key renders as "null", so a missing field and a field whose value is null compare
     * as equal.
     */
    private fun identity(value: JSONObject) = listOf("owner", "secretKey", "historyKey", "token", "protected", "url", "instance").joinToString("|") { value.opt(it).toString() }
    private fun inputSnapshot(): JSONObject = synchronized(inputLock) {
        // The descriptors are copied through their text form while the lock is held, so callers
        // get an independent array.
        JSONObject().put("files", JSONArray(descriptors.toString())).put("text", sharedText)
    }
    /**
     * Each byte becomes two lowercase digits: 10 gives "0a" and -1 gives "ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun jsonMap(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence().associateWith { jsonValue(value.get(it)) }

    companion object {
        /**
         * 2147483648 bytes is 2 GiB, 67108864 is 64 MiB and 33554432 is 32 MiB.
         */
        private const val MEDIA_V2_SOURCE_MAX_BYTES = 2147483648L
        private const val MEDIA_V2_STAGE_RESERVATION_BYTES = 67108864L
        private const val MEDIA_V2_STAGE_SAFETY_BYTES = 33554432L
    }

}
