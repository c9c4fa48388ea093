/*
 * Receives text, links and files sent to the app through Android share intents, stages them in a
 * private cache folder and hosts a bundled HTML page in a WebView that asks the activity to run
 * share operations by name through perform. Startup goes from onCreate to bootstrap, which reads
 * the stored account on a worker. A protected account first passes the device credential prompt.
 * loadInput then shows the page while inputWorker copies, hashes and describes the shared streams.
 * Each step rechecks active() against the alive flag, the window generation, the upload lease and
 * the stored account, and closeShare and onDestroy abort work and delete staging.
 */
package app.dalderen.accountcrypto

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.os.SystemClock
import android.provider.OpenableColumns
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.dalderen.androidruntime.GlimServiceEndpointPolicy
import app.dalderen.media.GlimMediaV2ShareBridge
import app.dalderen.media.GlimSharedMediaPreparer
import app.dalderen.securemessaging.GlimSecureShareGateway
import app.dalderen.securemessaging.GlimShareOrdinaryRecovery
import app.dalderen.securemessaging.GlimShareProofDeadline
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GlimShareActivity : Activity() {
    /**
     * Set in onCreate before bootstrap runs; every account read in this class, including the
     * identity check in active(), goes through this store.
     */
    private lateinit var store: GlimShareStore
    /**
     * Owner id taken from the stored context on the main thread once bootstrap succeeds; it stays
     * empty until then, and retryStartup uses that emptiness to decide whether bootstrap must run
     * again.
     */
    private var owner = ""
    /**
     * Fingerprint of the account fields made by identity(); active() fails as soon as the stored
     * account no longer produces the same string.
     */
    private var contextIdentity = ""
    /**
     * Tracks the page generation: callbacks remember the generation they were started for and act
     * only while accepts() still holds for it, so work from a replaced or failed page is dropped.
     */
    internal val windowState = GlimShareWindowState()
    internal lateinit var host: FrameLayout
    internal lateinit var nativePanel: LinearLayout
    /**
     * Current page view, or null after disposeWeb; reply and load callbacks compare against it, so
     * work aimed at a replaced view is ignored.
     */
    internal var web: WebView? = null
    /**
     * Pending watchdog runnable posted on ui; kept so stopStartupWatchdog can remove it before a
     * new one is posted.
     */
    private var startupTimeout: Runnable? = null
    /**
     * Connection of a request made without an upload lease; error, retryStartup, closeShare and
     * onDestroy disconnect it so a thread blocked in a read is released.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Connection of the media policy fetch, held so closeShare and onDestroy can abort it while a
     * worker waits on it.
     */
    @Volatile private var inputConnection: HttpURLConnection? = null
    /**
     * Network call of the endpoint verification in serverOrigin, cancelled on close.
     */
    @Volatile private var serviceIdentityCall: Call? = null
    /**
     * Cached server origin from serverOrigin; any IOException in request or in the proof fetch
     * clears it, so the next call resolves the origin again.
     */
    @Volatile private var transportOrigin: URL? = null
    /**
     * Volatile because worker threads read it in active() and preparationAlive() while the main
     * thread clears it in closeShare or onDestroy.
     */
    @Volatile internal var alive = true
    private val ui = Handler(Looper.getMainLooper())
    private val mediaPreparerLazy = kotlin.lazy { GlimSharedMediaPreparer(this) }
    private val mediaPreparer: GlimSharedMediaPreparer by mediaPreparerLazy
    /**
     * The Lazy holder itself is kept so onDestroy can close the bridge only when something
     * actually created it.
     */
    private val mediaV2Owner = kotlin.lazy { GlimMediaV2ShareBridge(this) }
    private val mediaV2: GlimMediaV2ShareBridge by mediaV2Owner
    /**
     * Runs bootstrap and retry steps one at a time off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    internal val uploadWorker = Executors.newFixedThreadPool(2)
    private val mediaV2UploadWorker = Executors.newFixedThreadPool(2)
    private val mediaV2ControlWorker = Executors.newSingleThreadExecutor()
    /**
     * Upload runs: perform refuses most operations while a run exists and the calling thread holds
     * no lease for it.
     */
    internal val uploadRuns = GlimShareUploadRun()
    /**
     * Lease of the upload run the current thread works for; while set, connections bind to it,
     * every origin is offered to it and active() checks it first.
     */
    internal val uploadLease = ThreadLocal<GlimShareUploadRun.Lease>()
    /**
     * Single thread that reads the share intent and copies the streams, so only one import runs.
     */
    private val inputWorker = Executors.newSingleThreadExecutor()
    private val avatarWorker = Executors.newSingleThreadExecutor()
    internal val workQueues = GlimShareWorkQueues(
        worker,
        mediaV2UploadWorker,
        mediaV2ControlWorker,
        inputWorker,
        avatarWorker,
    )
    /**
     * Set when loading the shared input fails; it hides the retry button and makes retryStartup
     * and prepareInput refuse to continue.
     */
    @Volatile internal var inputFailed = false
    /**
     * Staged file per input id; prepareInput replaces an entry with the compressed file when it
     * swaps the descriptor.
     */
    private val files = LinkedHashMap<String, File>()
    /**
     * Video ids mapped to the uri media v2 reads: the provider uri for a directly served video, or
     * a file uri of the staged copy, later the store's retained copy.
     */
    private val directVideoUris = LinkedHashMap<String, Uri>()
    /**
     * Open read descriptors of directly served videos, held for the life of the activity and
     * closed in onDestroy.
     */
    private val directVideoHandles = LinkedHashMap<String, ParcelFileDescriptor>()
    /**
     * Trusted descriptors of the admitted inputs; values sent back by the page are compared
     * against these. Writes during preparation and reads for snapshots hold inputLock.
     */
    private val descriptors = JSONArray()
    private val inputLock = Any()
    @Volatile internal var inputReady = false
    /**
     * Ensures the intent is read and copied only once, even when loadInput runs again after a
     * retry or a credential confirmation.
     */
    @Volatile private var inputStarted = false
    /**
     * Ids already handled by prepareInput, so a repeated call skips them; mediaV2ProducerOptions
     * and persist also require the id or the prepared flag to be present.
     */
    private val preparedIds = LinkedHashSet<String>()
    /**
     * Why each id was kept or compressed, for example "hd-original", "animation" or "compressed".
     */
    private val preparationReasons = LinkedHashMap<String, String>()
    private var inputPrepared = false
    private lateinit var staging: File
    private var sharedText = ""
    /**
     * Server media policy, fetched once by the first item that needs it and reused for the whole
     * batch.
     */
    private var preparationSettings: JSONObject? = null
    /**
     * Set of inputs sent as originals, fixed by the first prepareInput call.
     */
    private var preparationOriginalIds: Set<String>? = null
    /**
     * Window generation of the operation on this thread; when set, active() and preparationAlive()
     * fail once that page is no longer accepted.
     */
    internal val operationPage = ThreadLocal<Int>()

    // Fails once this run is closed, interrupted, superseded or no longer matches the stored account.
    internal fun active() {
        uploadLease.get()?.check()
        check(alive && !Thread.currentThread().isInterrupted)
        operationPage.get()?.let { page -> check(windowState.accepts(page)) }
        // Any change to the owner, keys, token, protection, URL or instance stored for the account
        // makes every later step of this run fail.
        check(identity(store.owner(owner)) == contextIdentity)
    }

    // Accepts only an announcement of exactly {"id": <string>} naming a progressive upload job.
    private fun authorizeFileAnnouncement(data: JSONObject?, gateway: GlimSecureShareGateway) {
        require(data != null && data.keys().asSequence().toSet() == setOf("id") && data.get("id") is String)
        val id = data.getString("id")
        val job = personalUploadJob(id)
        // Only jobs whose progressive field is numerically 1 may be announced, so 1 and 1.0 are
        // accepted alike and a missing field fails.
        require((job.opt("progressive") as? Number)?.toDouble() == 1.0)
        // The job's stored target is what gets checked against the gateway; the announcement
        // itself carries only the id.
        legacyTarget(job.getJSONObject("target"), gateway)
    }

    /**
     * Makes conn abortable. Under an upload lease the lease disconnects it; otherwise it becomes
     * connection, which error and close disconnect. The returned handle clears the field only if
     * it still holds conn, so closing an old handle never drops a newer connection.
     */
    private fun bindConnection(conn: HttpURLConnection): AutoCloseable {
        val lease = uploadLease.get()
        return if (lease != null) lease.bind { conn.disconnect() } else {
            connection = conn
            AutoCloseable {
                if (connection === conn) connection = null
            }
        }
    }

    /**
     * Starts a new window generation with a waiting panel and watchdog, then reads the account
     * context on worker. The result is applied on the main thread only if the activity is alive
     * and the generation is still current, so a retry or close in the meantime discards it.
     * Protected accounts go through the device credential prompt, and the others start input
     * loading directly.
     */
    private fun bootstrap() {
        val page = windowState.begin()
        panel("Подготавливаем окно отправки…\nPreparing sharing…", false)
        watchStartup(page)
        worker.execute {
            try {
                val context = store.context()
                val owner = context.getString("owner")
                val contextIdentity = identity(context)
                runOnUiThread {
                    if (alive && windowState.accepts(page)) {
                        this.owner = owner
                        this.contextIdentity = contextIdentity
                        try {
                            if (context.optBoolean("protected")) {
                                // The credential screen can take longer than the 8-second
                                // watchdog, so the watchdog is stopped here; onActivityResult
                                // starts a new one on success.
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
                            // Missing credential support or a failed loadInput ends in the sign-in
                            // panel without a retry button.
                            error()
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure to read the stored context is shown only if this page is still
                // current.
                runOnUiThread {
                    if (windowState.accepts(page)) {
                        error()
                    }
                }
            }
        }
    }

    /**
     * Idempotent through alive: the first call marks the activity closed, ends the window and
     * upload runs, aborts both tracked connections and the verification call, closes the preparer
     * and finishes on the main thread. Descriptors, executors and staging are released later in
     * onDestroy.
     */
    internal fun closeShare() {
        if (!alive) return
        alive = false
        windowState.close()
        stopStartupWatchdog()
        uploadRuns.close()
        connection?.disconnect()
        inputConnection?.disconnect()
        serviceIdentityCall?.cancel()
        mediaPreparer.close()
        runOnUiThread {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun configureWindowInsets() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The light bar flags are added on every version, keeping dark icons on the light
        // background.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        host.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val visible = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
                view.setPadding(visible.left, visible.top, visible.right, visible.bottom)
                insets
            } else {
                val cutout = insets.displayCutout
                // Each side takes the larger of bar and cutout inset; for example a 63 px status
                // bar next to a 110 px cutout pads the top by 110.
                val left = maxOf(insets.systemWindowInsetLeft, cutout?.safeInsetLeft ?: 0)
                val top = maxOf(insets.systemWindowInsetTop, cutout?.safeInsetTop ?: 0)
                val right = maxOf(insets.systemWindowInsetRight, cutout?.safeInsetRight ?: 0)
                val bottom = maxOf(insets.systemWindowInsetBottom, cutout?.safeInsetBottom ?: 0)
                view.setPadding(left, top, right, bottom); insets
            }
        }
        host.requestApplyInsets()
    }

    /**
     * Clears web before removing the view, so pending replies and delayed loads, which compare
     * against web, do nothing. A failure while destroying is logged so teardown continues.
     */
    private fun disposeWeb() {
        val old = web ?: return
        web = null
        host.removeView(old)
        try { old.removeJavascriptInterface("GlimShare"); old.destroy() } catch (t: Throwable) { Log.w("GlimShare", t) }
    }

    /**
     * Terminal failure: fails the current generation, stops the watchdog, aborts the unleased
     * connection and the current upload run, removes the page and shows the sign-in panel with
     * only a Close button.
     */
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

    /**
     * Reports a failed or timed-out page of generation page. windowState.fail decides whether that
     * page still counts, so stale reports do nothing. The message depends on whether any page ever
     * became ready, and Retry is offered only if the window state allows another attempt and the
     * input did not fail to load.
     */
    internal fun failWindow(page: Int) {
        if (!alive) return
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
     * Joins the listed account fields with '|'; a missing field renders as "null", so removing a
     * field also changes the identity.
     */
    private fun identity(value: JSONObject) = listOf("owner", "secretKey", "historyKey", "token", "protected", "url", "instance").joinToString("|") { "${value.opt(it)}" }
    /**
     * Copies descriptors through a string round trip under inputLock, so the caller never holds
     * the array that prepareInput edits.
     */
    private fun inputSnapshot(): JSONObject = synchronized(inputLock) {
        JSONObject().put("files", JSONArray(descriptors.toString())).put("text", sharedText)
    }
    /**
     * Lowercase two-digit hex per byte; masking with 0xff stops negative bytes from printing
     * sign-extended, so -1 becomes "ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun jsonMap(value: JSONObject): Map<String, Any?> =
        value.keys().asSequence().associateWith { jsonValue(value.get(it)) }

    /**
     * Turns the bridge's Kotlin maps and lists back into org.json values, recursively: null
     * becomes JSONObject.NULL, and a map key that is not a String fails.
     */
    private fun jsonObject(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            for ((key, item) in value) {
                require(key is String)
                put(key, jsonObject(item))
            }
        }
        is List<*> -> JSONArray().apply {
            for (item in value) {
                put(jsonObject(item))
            }
        }
        else -> value
    }

    /**
     * Inverse of jsonObject: JSONObject.NULL becomes null, objects become maps and arrays become
     * lists, nested to any depth.
     */
    private fun jsonValue(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> jsonMap(value)
        is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
        else -> value
    }

    /**
     * Checks a job or request target with the gateway's assertions. Only "peer" and "group" kinds
     * pass. For a group every listed member except the owner is also asserted as a peer, and a
     * group without a members array is checked by its id alone.
     */
    private fun legacyTarget(target: JSONObject, gateway: GlimSecureShareGateway) {
        val kind = target.getString("kind")
        if (kind == "peer") {
            gateway.assertLegacyPeer(target.getString("id"))
            return
        }
        check(kind == "group") { "INVALID_SHARE_TARGET" }
        gateway.assertLegacyGroup(target.getString("id"))
        val members = target.optJSONArray("members") ?: return
        for (index in 0 until members.length()) {
            val publicKey = members.getJSONObject(index).getString("publicKey")
            // The owner's own key is not checked as a peer.
            if (publicKey != owner) {
                gateway.assertLegacyPeer(publicKey)
            }
        }
    }

    /**
     * Shows the page, then on the first call only reads the share intent on inputWorker. Links
     * become shared text, and content uris are admitted one by one against a 2 GiB total. Videos
     * are first offered for direct reading from the provider; everything else is copied into
     * staging with a SHA-256 digest and disk reservation. inputReady is set only after every item
     * succeeds, while any failure sets inputFailed and shows the error panel.
     */
    private fun loadInput() {
        // Does nothing after close or once the current generation has failed.
        if (!alive || !windowState.accepts(windowState.generation)) return
        showPage()
        if (inputStarted) return
        inputStarted = true
        inputWorker.execute {
            try {
                // Only SEND and SEND_MULTIPLE intents are accepted; any other action fails the
                // import.
                require(intent.action == "android.intent.action.SEND" || intent.action == "android.intent.action.SEND_MULTIPLE")
                // Shared text is capped at 4000 characters.
                sharedText = intent.getCharSequenceExtra("android.intent.extra.TEXT")?.toString()?.take(4000) ?: ""
                val streams: List<Uri> = if (intent.action == "android.intent.action.SEND_MULTIPLE") {
                    intent.getParcelableArrayListExtra<Uri>("android.intent.extra.STREAM") ?: emptyList()
                } else {
                    listOfNotNull(intent.getParcelableExtra<Uri>("android.intent.extra.STREAM"))
                }
                val uris = streams.toMutableList()
                // The intent's data either adds a web link to the text or, when no stream extras
                // were given, a content uri to import.
                intent.data?.let { data ->
                    val link = GlimSharedLinks.webURL(data.toString())
                    if (link != null) {
                        sharedText = GlimSharedLinks.append(sharedText, link)
                    } else if (streams.isEmpty() && data.scheme == "content") {
                        uris.add(data)
                    }
                }
                intent.clipData?.let { clip ->
                    require(clip.itemCount <= 4)
                    for (index in 0 until clip.itemCount) {
                        val item = clip.getItemAt(index)
                        val uri = item.uri
                        val link = uri?.toString()?.let { GlimSharedLinks.webURL(it) }
                        if (link != null) {
                            sharedText = GlimSharedLinks.append(sharedText, link)
                        } else if (streams.isEmpty() && uri != null && uri.scheme == "content") {
                            uris.add(uri)
                        }
                        // Clip text is taken only while no text has been gathered yet, each item
                        // adding at most 4000 characters.
                        if (sharedText.isEmpty()) {
                            item.text?.toString()?.let { sharedText = GlimSharedLinks.append(sharedText, it.take(4000)) }
                        }
                    }
                }
                // Duplicate uris count once; more than four distinct ones fail.
                require(uris.distinct().size <= 4)
                // Bytes admitted in total and bytes copied into staging files.
                var total = 0L
                var staged = 0L
                for (uri in uris.distinct()) {
                    active()
                    val link = GlimSharedLinks.webURL(uri.toString())
                    if (link != null) {
                        sharedText = GlimSharedLinks.append(sharedText, link)
                        continue
                    }
                    // A non-content uri, or an intent without the read grant flag, fails the
                    // import.
                    require(uri.scheme == "content" && intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
                    // Kind follows the reported mime type; for example image/heic becomes "image",
                    // video/quicktime becomes "video", and video/x-matroska or an unknown type
                    // becomes "file".
                    val kind = when {
                        Regex("image/(jpeg|png|gif|webp|heic|heif|avif)").matches(mime) -> "image"
                        Regex("video/(mp4|quicktime|webm|ogg)").matches(mime) -> "video"
                        else -> "file"
                    }
                    val started = if (kind == "video") SystemClock.elapsedRealtime() else 0L
                    // Budget left of the 2 GiB total (2147483648 bytes); after a 1.5 GiB video,
                    // 512 MiB remain for the rest.
                    val remaining = 2147483648L - total
                    require(remaining > 0L) { "Общий размер выбранных файлов слишком велик." }
                    // Videos may use the whole remaining budget. Other kinds take the smallest of
                    // the store's per-source maximum, the staging budget left and the remaining
                    // total.
                    var limit = if (kind == "video") {
                        remaining
                    } else {
                        minOf(
                            GlimShareStore.sourceMaxBytes(JSONObject().put("kind", kind).put("mime", mime)),
                            minOf(maxOf(0L, 2147483648L - staged), remaining),
                        )
                    }
                    var name = "file"
                    var size = -1L
                    contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex("_display_name")
                            name = (if (nameIndex >= 0) cursor.getString(nameIndex) else null) ?: "file"
                            val sizeIndex = cursor.getColumnIndex("_size")
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                                size = cursor.getLong(sizeIndex)
                                // A reported size outside 0..limit fails; when the provider
                                // reports none, size stays -1 and only the copy loop enforces the
                                // limit.
                                require(size in 0L..limit)
                            }
                        }
                    }
                    // Control characters and slashes become '_', the name is cut to 180 characters
                    // and an empty result becomes "file"; for example "a/b\c.jpg" becomes
                    // "a_b_c.jpg".
                    val safeName = name.map { if (it < ' ' || it == '/' || it == '\\') '_' else it }
                        .joinToString("")
                        .take(180)
                        .ifEmpty { "file" }
                    // Random 32-hex id that names both the staging file and the descriptor the
                    // page sees.
                    val id = UUID.randomUUID().toString().replace("-", "")
                    val direct = if (kind == "video") retainDirectVideo(uri, id, safeName, mime, limit) else null
                    if (direct != null) {
                        val bytes = direct.getLong("bytes")
                        // A directly served video must be non-empty and fit the remaining budget,
                        // and it counts toward total but not staged.
                        require(bytes in 1L..remaining)
                        total += bytes
                        descriptors.put(direct)
                        Log.i(
                            "GlimShareImport",
                            "mode=direct bytes=$bytes admissionMs=${SystemClock.elapsedRealtime() - started}",
                        )
                        continue
                    }
                    // When direct reading is declined, a video is copied, limited only by the
                    // remaining total.
                    if (kind == "video") {
                        limit = remaining
                    }
                    // With an unknown size of -1 only the limit has to be positive here.
                    require(limit > 0L && size <= limit) { "Общий размер выбранных файлов слишком велик." }
                    val file = File(staging, id)
                    val digest = MessageDigest.getInstance("SHA-256")
                    val copyStarted = if (kind == "video") SystemClock.elapsedRealtime() else 0L
                    var copied = 0L
                    var syncMs = 0L
                    try {
                        contentResolver.openInputStream(uri).use { input ->
                            val stream = requireNotNull(input)
                            RandomAccessFile(file, "rw").use { output ->
                                output.setLength(0L)
                                // A known size is reserved in one step; an unknown size is
                                // reserved in steps as bytes arrive.
                                var reserved = if (size > 0L) reserveStaging(output, 0L, size, limit) else 0L
                                val buffer = ByteArray(262144)
                                try {
                                    while (true) {
                                        active()
                                        val count = stream.read(buffer)
                                        if (count < 0) break
                                        copied += count.toLong()
                                        // Checked during the copy because the provider's size may
                                        // be missing or wrong.
                                        require(copied <= limit) { "Общий размер выбранных файлов слишком велик." }
                                        if (copied > reserved) {
                                            reserved = reserveStaging(output, reserved, copied, limit)
                                        }
                                        output.write(buffer, 0, count)
                                        digest.update(buffer, 0, count)
                                    }
                                    // Cuts the file back to what was written, since the
                                    // reservation may be larger; a 10 MiB stream of unknown size
                                    // reserves 64 MiB and ends at 10 MiB.
                                    output.setLength(copied)
                                    val syncStarted = SystemClock.elapsedRealtime()
                                    // Forces the data to storage before the descriptor is
                                    // published; the sync time is logged separately for videos.
                                    output.fd.sync()
                                    syncMs = SystemClock.elapsedRealtime() - syncStarted
                                } finally {
                                    // Clears the copy buffer whether the copy finished or failed.
                                    buffer.fill(0)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // A partial file is removed on any failure, including a failed active()
                        // check, and the error still ends the import.
                        file.delete()
                        throw e
                    }
                    // An empty stream fails the import.
                    require(copied in 1L..remaining)
                    total += copied
                    if (kind == "video") {
                        Log.i(
                            "GlimShareImport",
                            "mode=copy bytes=$copied totalMs=${SystemClock.elapsedRealtime() - started}" +
                                " copyAndDigestMs=${SystemClock.elapsedRealtime() - copyStarted - syncMs} syncMs=$syncMs",
                        )
                    }
                    // Small non-video files may be link shortcuts that become shared text.
                    val shortcut = if (kind != "video" && copied <= 65536L) {
                        GlimSharedLinks.shortcut(file.readBytes(), safeName, mime)
                    } else {
                        null
                    }
                    if (shortcut != null) {
                        // The shortcut file is removed and its bytes do not count toward staged.
                        check(file.delete())
                        sharedText = GlimSharedLinks.append(sharedText, shortcut)
                        continue
                    }
                    // staged counts only copies kept in staging, while total also counts directly
                    // served videos.
                    staged += copied
                    files[id] = file
                    val descriptor = JSONObject()
                        .put("id", id)
                        .put("name", safeName)
                        .put("mime", mime)
                        .put("kind", kind)
                        .put("bytes", copied)
                        .put("digest", hex(digest.digest()))
                    // A staged video copy also goes through media v2, read from its file uri.
                    if (kind == "video") {
                        directVideoUris[id] = Uri.fromFile(file)
                        descriptor.put("mediaV2", 2).put("restartDurable", true)
                    }
                    descriptors.put(descriptor)
                }
                // A final check before marking the input ready, so a page closed during the last
                // copy does not see it as loaded.
                active()
                inputReady = true
            } catch (_: Throwable) {
                inputFailed = true
                error()
            }
        }
    }

    /**
     * Fetches the server's media policy with the account token. The base must be a plain https
     * URL, redirects are refused, the final URL must equal the requested one, and the reply must
     * be JSON of at most 4096 bytes. The connection is exposed as inputConnection so close can
     * abort it, and it is released in finally.
     */
    private fun loadShareMediaPolicy(): JSONObject {
        active()
        val account = store.owner(owner)
        val base = URL(account.getString("url"))
        require(base.protocol == "https" && base.userInfo == null && base.query == null && base.ref == null) { "Failed requirement." }
        val policyUrl = URL(serverOrigin(base), "/api/media/policy")
        active()
        val connection: HttpURLConnection = policyUrl.openConnection() as HttpURLConnection
        inputConnection = connection
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer ${account.getString("token")}")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("X-Svoi-Client", "android")
        GlimServiceEndpointPolicy
            .headers(base.toExternalForm())
            .forEach { (name, value) ->
                connection.setRequestProperty(name, value)
            }
        try {
            active()
            // Comparing the final URL with the requested one rejects any redirected or rewritten
            // request, even with redirects off.
            check(connection.responseCode == 200 && connection.url.toExternalForm() == policyUrl.toExternalForm()) { "Check failed." }
            val mediaType = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
            // contentLengthLong is -1 when the server sends no length, which passes here; the read
            // loop enforces the 4096-byte cap again.
            check(mediaType == "application/json" && connection.contentLengthLong <= 4_096L) { "Check failed." }
            val body = connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(1_024)
                while (true) {
                    active()
                    val read = stream.read(chunk)
                    if (read < 0) break
                    check(buffer.size() + read <= 4_096) { "Check failed." }
                    buffer.write(chunk, 0, read)
                }
                buffer.toString(Charsets.UTF_8.name())
            }
            active()
            return JSONObject(body)
        } finally {
            connection.disconnect()
            if (inputConnection === connection) inputConnection = null
        }
    }

    /**
     * Accepts only exactly 32 lowercase hex characters with at least one non-zero digit.
     */
    private fun mediaV2Instance(instance: JSONObject): String {
        val value = instance.getString("instance")
        require(Regex("[a-f0-9]{32}").matches(value) && value.any { character -> character != '0' }) { "Failed requirement." }
        return value
    }

    /**
     * Builds encoder options for a media v2 video. The input must be prepared, and the options
     * must be exactly {hd: Boolean, v: 2} with hd matching the descriptor. The profile comes from
     * the cached or newly fetched server policy, and the bundled compression profiles give the
     * edge and bitrate limits.
     */
    private fun mediaV2ProducerOptions(input: JSONObject, options: JSONObject): Map<String, Any> {
        check(inputPrepared && preparedIds.contains(input.getString("id"))) { "Check failed." }
        require(
            options.keys().asSequence().sorted().toList() == listOf("hd", "v") &&
                options.opt("v") is Int &&
                options.getInt("v") == 2 &&
                options.opt("hd") is Boolean
        ) { "Failed requirement." }
        val hdRequested = options.getBoolean("hd")
        require(hdRequested == input.optBoolean("hd")) { "Failed requirement." }
        val signedPolicy =
            preparationSettings ?: loadShareMediaPolicy().also { policy -> preparationSettings = policy }
        // Works on a copy, so changing "video" below leaves the cached policy as the server sent
        // it.
        val policy = JSONObject(signedPolicy.toString())
        val videoProfile = policy.getString("video")
        // HD requests and the "original" setting are both prepared with the 1080p profile.
        val profile = if (hdRequested || videoProfile == "original") "1080p" else videoProfile
        // For example a policy of "720p" without HD stays 720p, "original" or an HD request
        // becomes 1080p, and any other profile name fails.
        require(profile in setOf("480p", "720p", "1080p")) { "Failed requirement." }
        policy.put("video", profile)
        // The bundled asset is read with a 64 KiB cap.
        val profiles = assets.open("glim-share/media-compression-profiles-v1.json").use { stream ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4_096)
            while (true) {
                val read = stream.read(chunk)
                if (read < 0) break
                check(buffer.size() + read <= 65_536) { "Check failed." }
                buffer.write(chunk, 0, read)
            }
            JSONObject(buffer.toString(Charsets.UTF_8.name()))
        }
        val selected = GlimShareMediaPolicy.select(
            profiles,
            policy,
            "video",
            input.getString("mime")
        ) ?: throw IllegalArgumentException("Required value was null.")
        val requested = selected.getJSONObject("video")
        // Only a 24 fps profile without a duration cap is accepted.
        require(requested.getInt("frameRate") == 24 && requested.isNull("maxDurationSeconds")) { "Failed requirement." }
        val targetMime = GlimShareMediaPolicy.preparedName(input.getString("name"), "video")
        return mapOf(
            "name" to targetMime,
            "profile" to profile,
            "maxEdge" to requested.getInt("maxEdge"),
            "maxShortEdge" to requested.getInt("maxShortEdge"),
            "videoBitrate" to requested.getInt("videoBitsPerSecond"),
            "audioBitrate" to requested.getInt("audioBitsPerSecond")
        )
    }

    /**
     * Replaces the native panel with a title, a caption, an optional Retry button and an
     * always-present Close button, and raises it above the WebView.
     */
    private fun panel(caption: String, shouldRetry: Boolean) {
        nativePanel.removeAllViews()
        nativePanel.visibility = View.VISIBLE
        nativePanel.bringToFront()
        nativePanel.addView(TextView(this).apply {
            text = "Glim"
            textSize = 20f
            setTextColor(Color.rgb(21, 56, 86))
        })
        nativePanel.addView(TextView(this).apply {
            text = caption
            textSize = 15f
            setTextColor(Color.rgb(21, 56, 86))
            setPadding(0, 18, 0, 18)
        })
        if (shouldRetry) {
            nativePanel.addView(Button(this).apply {
                text = "Повторить / Retry"
                setOnClickListener {
                    retryStartup()
                }
            })
        }
        nativePanel.addView(Button(this).apply {
            text = "Закрыть / Close"
            setOnClickListener {
                closeShare()
            }
        })
    }

    // Dispatches share operations by name: checks the upload state, validates each request's keys
    // and arguments, and routes the call to the store, the media bridge or the secure gateway.
    internal fun perform(op: String, args: JSONObject): Any? {
        // While an upload run exists, a thread without its lease may only call context, avatar,
        // thumbnail, endUploadParts and the mediaV2 operations; anything else fails with
        // SHARE_UPLOAD_BUSY.
        if (uploadRuns.hasRun() && uploadLease.get() == null && op !in listOf("context", "avatar", "thumbnail", "endUploadParts") && !op.startsWith("mediaV2")) {
            throw IllegalStateException("SHARE_UPLOAD_BUSY")
        }
        // Account read once per call and shared by every branch, including the gateway's proof
        // check.
        val obj = store.owner(owner)
        var secure: GlimSecureShareGateway? = null
        // Cache of the last accepted proof snapshot; it lives only for this call, so each
        // operation checks the proof again at least once.
        val verified = Ref.ObjectRef<String?>()
        // Opens the secure gateway on first use; it is closed when the operation ends.
        fun gateway(): GlimSecureShareGateway =
            secure ?: GlimSecureShareGateway(this, owner) { verifyShareGateway(this, obj, verified, it) }.also { secure = it }
        return try {
            when (op) {
                "context" -> JSONObject()
                    .put("parallelUploadParts", 1)
                    .put("mediaV2", true)
                    .put("maxFiles", 4)
                    .put("maxRecipients", 10)
                    .put("owner", owner)
                    .put("instance", mediaV2Instance(obj))
                    .put("contacts", obj.optJSONArray("contacts") ?: JSONArray())
                    .put("groups", obj.optJSONArray("groups") ?: JSONArray())
                    .put("language", obj.optString("language", "ru"))
                    .put("theme", obj.optJSONObject("theme") ?: JSONObject())
                    .put("dark", obj.optBoolean("dark"))
                "avatar" -> try { store.avatar(owner, args.getJSONObject("target")) } catch (_: Throwable) { null } finally { active() }
                "thumbnail" -> thumbnail(args.getString("file"))
                "input" -> inputSnapshot()
                "persist" -> {
                    // Stores a job after checking its owner and its target. When the job names a
                    // staged input, its descriptor must match the trusted one field by field and
                    // the file length must match too. On the first write the file is then copied
                    // into base64 source parts of 262144 bytes.
                    val job = args.getJSONObject("job")
                    val id = job.getString("id")
                    require(job.getString("owner") == owner)
                    if (job.optInt("v") == 3) gateway().validateJob(job)
                    else legacyTarget(job.getJSONObject("target"), gateway())
                    val descriptor = job.optJSONObject("file")
                    val parts = descriptor?.let { GlimShareStore.fileParts(it) }
                    val input = descriptor?.optString("id")?.let { files[it] }
                    if (input != null && descriptor != null) {
                        if (!inputPrepared) throw IllegalStateException("SHARE_INPUT_NOT_PREPARED")
                        val trusted = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == descriptor.getString("id") } ?: throw IllegalStateException("UNKNOWN_SHARE_FILE")
                        require(listOf("id", "kind", "mime", "name", "digest").all { descriptor.opt(it) == trusted.opt(it) } && descriptor.getLong("bytes") == trusted.getLong("bytes") && input.length() == descriptor.getLong("bytes"))
                        // Runs only while job.json is absent, so a job already stored is not
                        // copied again.
                        if (store.read(owner, id, "job.json") == null) RandomAccessFile(input, "r").use { source ->
                            val buffer = ByteArray(262_144)
                            try { for (index in 0 until requireNotNull(parts)) {
                                active()
                                // Size of each part; for a 600000-byte file the three parts are
                                // 262144, 262144 and 75712 bytes.
                                val read = minOf(262_144L, maxOf(0L, input.length() - source.filePointer)).toInt()
                                source.readFully(buffer, 0, read)
                                store.writePart(owner, id, "source-$index.json", JSONObject().put("base64", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)), { active() })
                            }
                            // After the last part, the read position must equal the descriptor's
                            // size.
                            require(source.filePointer == descriptor.getLong("bytes"))
                            } finally { buffer.fill(0) }
                        }
                    }
                    // job.json is written after the sources, so a copy that failed midway is
                    // redone by the next persist.
                    store.write(owner, id, "job.json", job)
                    null
                }
                "uploadParts" -> uploadParts(args, obj, gateway())
                "beginUploadParts" -> {
                    require(args.keys().asSequence().toSet() == setOf("job"))
                    val id = args.getString("job")
                    val job = personalUploadJob(id)
                    // A run can begin only for a job not yet complete.
                    require(job.opt("complete") == false)
                    uploadRuns.begin(id, GlimShareStore.fileParts(job.getJSONObject("file")))
                }
                "endUploadParts" -> {
                    require(args.keys().asSequence().toSet() == setOf("run", "job", "cancel"))
                    val run = args.get("run"); val cancel = args.get("cancel")
                    // run must be a positive Int and cancel a Boolean, not any value that JSON
                    // could convert.
                    require(run is Int && run > 0 && cancel is Boolean)
                    uploadRuns.end(run, args.getString("job"), cancel)
                    null
                }
                "secureStatus" -> gateway().status(args.getJSONObject("target"))
                "secureAck" -> { gateway().acknowledge(args.getJSONObject("target"), args.getString("queueId")); null }
                "secureAdvanceCursor" -> gateway().advance(args.getJSONObject("target"), args.getLong("expected"), args.getLong("through"))
                "secureExecute" -> gateway().execute(args.getJSONObject("target"), args.getLong("revision"), args.getJSONObject("command"), args.optJSONObject("delivery"))
                "securePending" -> gateway().pending(args.getJSONObject("target"))
                "random" -> { val n = args.getInt("bytes"); require(n == 16 || n == 32); val bytes = ByteArray(n); SecureRandom().nextBytes(bytes); hex(bytes) }
                "digestHex" -> { val value = args.getString("hex"); require(value.length <= 1_400_000 && value.length % 2 == 0 && value.matches(Regex("[a-f0-9]+"))); MessageDigest.getInstance("SHA-256").digest(value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).let(::hex) }
                "prepareInput" -> prepareInput(args)
                "request" -> request(args, obj, { gateway() })
                "readPart" -> {
                    // Returns one 262144-byte slice of a staged input as base64; the index must be
                    // below the part count and the file length must still match the descriptor.
                    val id = args.getString("file"); val source = requireNotNull(files[id]); val descriptor = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: throw IllegalStateException("UNKNOWN_SHARE_FILE")
                    val index = args.getInt("index"); require(index >= 0 && index < GlimShareStore.fileParts(descriptor) && source.length() == descriptor.getLong("bytes"))
                    RandomAccessFile(source, "r").use { file -> file.seek(index.toLong() * 262_144); val buffer = ByteArray(minOf(262_144L, maxOf(0L, source.length() - file.filePointer)).toInt()); file.readFully(buffer); Base64.encodeToString(buffer, Base64.NO_WRAP) }
                }
                "seal" -> {
                    // Checks what is about to be sealed. A secure job checks the media frame
                    // against its stored job; a peer of the owner asserts the group in the owner's
                    // own capsule, other peers are asserted directly, and any groupId in the value
                    // is asserted. Peer sealing uses the account secret key, otherwise the
                    // supplied key.
                    val options = args.getJSONObject("options"); val value = args.get("value"); val bridge = gateway()
                    if (options.has("secureJob")) {
                        require(!options.has("peer"))
                        bridge.validateMediaFrame(value, store.read(owner, options.getString("secureJob"), "job.json") ?: throw IllegalStateException("UNKNOWN_SECURE_JOB"), options.getString("key"))
                    }
                    if (options.has("peer")) options.getString("peer").let { peerAccountId -> if (peerAccountId == owner) bridge.assertLegacyGroup(requireNotNull(GlimShareOrdinaryRecovery.ownGroupCapsule(value, owner))) else bridge.assertLegacyPeer(peerAccountId) }
                    (value as? JSONObject)?.optString("groupId")?.takeIf { it.isNotEmpty() }?.let(bridge::assertLegacyGroup)
                    val raw = GlimShareWireJson.encode(value) { active() }
                    JSONObject(sealWire(raw, if (options.has("peer")) obj.getString("secretKey") else options.getString("key"), if (options.has("peer")) options.getString("peer") else null))
                }
                "part" -> {
                    val id = args.getString("job"); val index = args.getInt("index")
                    val job = store.read(owner, id, "job.json") ?: throw IllegalStateException("UNKNOWN_SHARE_JOB")
                    // Version 3 jobs are validated by the gateway, older ones by their target.
                    if (job.optInt("v") == 3) gateway().validateJob(job) else legacyTarget(job.getJSONObject("target"), gateway())
                    val file = job.optJSONObject("file") ?: throw IllegalArgumentException("Required value was null.")
                    require(index >= 0 && index < GlimShareStore.fileParts(file))
                    val name = "wire-$index.json"
                    // A supplied value is written before the read, so the call both stores a part
                    // and returns what is now stored.
                    args.optJSONObject("value")?.let { store.writePart(owner, id, name, it, { active() }) }
                    store.readPart(owner, id, name, ::active)
                }
                "mediaV2CreateSource" -> {
                    // Creates a media v2 source for a video admitted from the input. The page's
                    // descriptor must match the trusted one. A staged copy is moved into the store
                    // and bound to the created ref; on failure the source is aborted and an
                    // unbound retained copy removed.
                    require(args.keys().asSequence().toSet() == setOf("file", "options"))
                    val descriptor = args.getJSONObject("file")
                    val id = descriptor.getString("id")
                    val selected = directVideoUris[id] ?: throw IllegalStateException("UNKNOWN_SHARE_VIDEO")
                    val trusted = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: throw IllegalStateException("UNKNOWN_SHARE_VIDEO")
                    require(trusted.optInt("mediaV2") == 2 && descriptor.optInt("mediaV2") == 2 &&
                        descriptor.getString("kind") == "video" && descriptor.getString("mime") == trusted.getString("mime") &&
                        descriptor.getString("name") == trusted.getString("name") && descriptor.getLong("bytes") == trusted.getLong("bytes") &&
                        descriptor.optBoolean("hd") == trusted.optBoolean("hd"))
                    var sourceRef: String? = null
                    var retained = false
                    try {
                        // A staged file is moved into the store so it outlives the share input.
                        val sourceForBridge = if (selected.scheme == "file") {
                            val staged = File(requireNotNull(selected.path))
                            // Only files directly inside this activity's staging folder are moved;
                            // a provider uri or an already retained file is passed on as it is.
                            if (staged.canonicalFile.parentFile == staging.canonicalFile) {
                                Uri.fromFile(store.retainMediaV2Input(owner, id, staged, staging)).also {
                                    directVideoUris[id] = it
                                    retained = true
                                }
                            } else selected
                        } else selected
                        val bridge = mediaV2
                        val created = bridge.createSource(
                            sourceForBridge.toString(),
                            mediaV2ProducerOptions(descriptor, args.getJSONObject("options")),
                        )
                        // The bridge's reply may name the ref sourceRef or producerRef.
                        val createdRef = created["sourceRef"] as? String ?: created["producerRef"] as? String
                        sourceRef = createdRef
                        if (retained) {
                            store.bindMediaV2Input(owner, requireNotNull(createdRef), id)
                        }
                        jsonObject(created)
                    } catch (failure: Throwable) {
                        sourceRef?.let { runCatching { mediaV2.abortSource(it) } }
                        if (retained) runCatching { store.removeUnboundMediaV2Input(owner, id) }
                        throw failure
                    }
                }
                "mediaV2StartEncoding" -> {
                    require(args.keys().asSequence().toSet() == setOf("sourceRef"))
                    mediaV2.also { it.startEncoding(args.getString("sourceRef")) }.let { null }
                }
                "mediaV2AcknowledgeDelivery" -> {
                    require(args.keys().asSequence().toSet() == setOf("deliveryRef", "index", "sealedRef"))
                    // sealedRef must be 1 to 4096 characters with no NUL, CR or LF.
                    val sealed = args.getString("sealedRef").apply { require(length in 1..4096 && none { it == '\u0000' || it == '\r' || it == '\n' }) }
                    mediaV2.acknowledgeDelivery(args.getString("deliveryRef"), args.getInt("index"), sealed).let { null }
                }
                "mediaV2PauseDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); mediaV2.also { it.pauseDelivery(args.getString("deliveryRef")) }.let { null } }
                "mediaV2ResumeProducer" -> { require(args.keys().asSequence().toSet() == setOf("transferId")); mediaV2.resumeProducer(args.getString("transferId")).let(::jsonObject) }
                "mediaV2ReleaseDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef", "keepForResume")); mediaV2.releaseDelivery(args.getString("deliveryRef"), args.getBoolean("keepForResume")).let { null } }
                "mediaV2ReleaseKey" -> { require(args.keys().asSequence().toSet() == setOf("handle", "keepForResume")); mediaV2.releaseKey(args.getString("handle"), args.getBoolean("keepForResume")).let { null } }
                "mediaV2InstallSenderKey" -> { require(args.keys().asSequence().toSet() == setOf("transferId", "keyHex")); mediaV2.installSenderKey(args.getString("transferId"), args.getString("keyHex")) }
                "mediaV2ReopenSenderKey" -> { require(args.keys().asSequence().toSet() == setOf("transferId")); mediaV2.reopenSenderKey(args.getString("transferId")) }
                "mediaV2CreateDelivery" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef", "transferId", "cryptoHandle")); mediaV2.createDelivery(args.getString("sourceRef"), args.getString("transferId"), args.getString("cryptoHandle")) }
                "mediaV2CommitSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); val sourceRef = args.getString("sourceRef"); mediaV2.commitSource(sourceRef); store.removeMediaV2Input(owner, sourceRef).let { null } }
                "mediaV2ReleaseSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); mediaV2.releaseSource(args.getString("sourceRef")).let { null } }
                "mediaV2CancelSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); mediaV2.cancelSource(args.getString("sourceRef")).let { null } }
                "mediaV2CancelRequest" -> { require(args.keys().asSequence().toSet() == setOf("requestId")); mediaV2.cancelRequest(args.getString("requestId")).let { null } }
                "mediaV2AbortSource" -> { require(args.keys().asSequence().toSet() == setOf("sourceRef")); val sourceRef = args.getString("sourceRef"); mediaV2.abortSource(sourceRef); store.removeMediaV2Input(owner, sourceRef).let { null } }
                "mediaV2NextDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); jsonObject(mediaV2.nextDelivery(args.getString("deliveryRef"))) }
                "mediaV2CancelDelivery" -> { require(args.keys().asSequence().toSet() == setOf("deliveryRef")); mediaV2.cancelDelivery(args.getString("deliveryRef")).let { null } }
                "mediaV2ReadAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId")); store.readMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId")) ?: JSONObject.NULL }
                "mediaV2WriteAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId", "value")); store.writeMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId"), args.getJSONObject("value")).let { null } }
                "mediaV2RemoveAttempt" -> { require(args.keys().asSequence().toSet() == setOf("fileId", "targetId")); store.removeMediaV2Attempt(owner, args.getString("fileId"), args.getString("targetId")).let { null } }
                "mediaV2UploadBatch" -> {
                    // Uploads media v2 segments. The legacy path needs a peer target checked as
                    // such, while the secure-messaging path must carry a query and be authorized
                    // by the gateway. Headers carry the token, the instance and the endpoint
                    // policy headers, and the origin is resolved through serverOrigin.
                    require(args.keys().asSequence().toSet() == setOf("requestId", "path", "target", "transferId", "segments"))
                    val target = args.getJSONObject("target"); val path = args.getString("path")
                    if (path == "/api/media-v2/segments") { require(target.getString("kind") == "peer"); legacyTarget(target, gateway()) }
                    else { require(path.startsWith("/api/secure-messaging/v3/media-v2/segments?")); gateway().authorizeRequest(path, target, null) }
                    val url0 = URL(obj.getString("url")); require(url0.protocol == "https" && url0.userInfo == null && url0.query == null && url0.ref == null)
                    val origin = serverOrigin(url0).toExternalForm().removeSuffix("/")
                    val instance = mediaV2Instance(obj)
                    val headers = mapOf("Authorization" to "Bearer"+" "+obj.getString("token"), "X-Svoi-Client" to "android", "X-Svoi-Instance" to instance, "Content-Type" to "application/vnd.glim.media-v2-segments-v1") + GlimServiceEndpointPolicy.headers(url0.toExternalForm())
                    val segments0 = args.getJSONArray("segments")
                    // Segments are handed to the bridge as plain maps.
                    val segments = (0 until segments0.length()).map { jsonMap(segments0.getJSONObject(it)) }
                    jsonObject(mediaV2.upload(args.getString("requestId"), origin, path, headers, args.getString("transferId"), segments))
                }
                else -> throw IllegalArgumentException("Invalid share operation")
            }
        } finally { secure?.close() }
    }

    /**
     * Loads a stored version-1 job that belongs to the owner and targets one peer: the id is 32
     * hex, id and wireId match, and the target is 64 hex, not the owner and not all zeros.
     */
    private fun personalUploadJob(id: String): JSONObject {
        require(id.matches(Regex("[a-f0-9]{32}")))
        val job = checkNotNull(store.read(owner, id, "job.json")) { "UNKNOWN_SHARE_JOB" }
        require(job.opt("v") is Number && job.getDouble("v") == 1.0 && job.optString("owner") == owner)
        require(job.optString("id") == id && job.optString("wireId") == id)
        val target = job.getJSONObject("target")
        val targetId = target.getString("id")
        require(target.optString("kind") == "peer" && targetId != owner && Regex("[a-f0-9]{64}").matches(targetId) && targetId.any { it != '0' })
        require(job.optJSONObject("file") != null)
        active()
        return job
    }

    // Fails when the upload lease, the activity or the window page of the current operation is no longer valid.
    internal fun preparationAlive() {
        uploadLease.get()?.let { lease ->
            lease.check()
        }
        // Unlike active(), the stored account is not reread here.
        check(alive && !Thread.currentThread().isInterrupted)
        operationPage.get()?.let { page ->
            check(windowState.accepts(page))
        }
    }

    /**
     * Prepares an image with preparationAlive as the preparer's liveness callback; any failure,
     * including a failed check afterwards, cancels that id in the preparer before rethrowing.
     */
    private fun prepareImageForShare(id: String, uri: String, options: Map<String, Any?>): Map<String, Any?> {
        active()
        return try {
            val result = mediaPreparer.image(id, uri, options) { preparationAlive() }
            active()
            result
        } catch (exception: Throwable) {
            mediaPreparer.cancel(id)
            throw exception
        }
    }

    /**
     * Decides per input how it is sent. The first call fixes the set of originals for the batch,
     * and later calls must name the same set. Direct videos, originals, kept formats, items
     * without a policy, animations and compliant videos are kept as they are. Other images and
     * videos are compressed, hashed and swapped in under inputLock. Each id gets a reason, and
     * inputPrepared makes later calls return the snapshot.
     */
    private fun prepareInput(request: JSONObject): JSONObject {
        check(inputReady && !inputFailed)
        active()
        val original = GlimShareMediaPolicy.originalIds(request, descriptors)
        val boundIds = preparationOriginalIds
        if (boundIds == null) {
            preparationOriginalIds = original
        } else {
            // Asking for [a] first and later for [a, b] fails, because the quality choice is fixed
            // by the first call.
            require(boundIds == original) { "Sharing quality is already fixed for this batch" }
        }
        // Once everything is prepared, later calls only pass the originals check and return the
        // snapshot.
        if (inputPrepared) return inputSnapshot()
        // Only built once the first item actually needs a preparation profile.
        val profiles by lazy { loadMediaCompressionProfiles() }
        for (index in 0 until descriptors.length()) {
            active()
            val descriptor = descriptors.getJSONObject(index)
            val id = descriptor.getString("id")
            if (id in preparedIds) continue
            val kind = descriptor.getString("kind")
            val mime = descriptor.getString("mime")
            if (descriptor.optInt("mediaV2") == 2) {
                // A direct video is marked HD when the page listed it among the originals.
                descriptor.put("hd", id in original)
                preparationReasons[id] = "media-v2-direct"
                preparedIds += id
                continue
            }
            val source = requireNotNull(files[id])
            require(source.isFile && source.length() == descriptor.getLong("bytes"))
            if (id in original) {
                // Originals must still fit the store's per-file maximum for their descriptor.
                require(source.length() <= GlimShareStore.fileMaxBytes(descriptor)) { "Максимальный размер одного видео — 100 МБ." }
                preparationReasons[id] = "hd-original"
                preparedIds += id
                continue
            }
            if (
                GlimShareMediaPolicy.retainOriginalInput(kind, mime)
            ) {
                preparationReasons[id] =
                    when {
                        kind == "file" -> "file"
                        mime == "image/gif" -> "animation"
                        else -> "original-format"
                    }
                preparedIds += id
                continue
            }
            val profile = (preparationSettings
                ?: loadShareMediaPolicy().also { preparationSettings = it })
            val policy = GlimShareMediaPolicy.select(profiles, profile, kind, mime)
            if (policy == null) {
                require(source.length() <= GlimShareStore.fileMaxBytes(descriptor)) { "Максимальный размер одного видео — 100 МБ." }
                preparationReasons[id] = "original-policy"
                preparedIds += id
                continue
            }
            active()
            // Animated images are kept, so compressing them does not reduce them to one frame.
            if (kind == "image" && mediaPreparer.isAnimatedImage(
                    Uri.fromFile(source).toString(),
                    mime,
                    { active() }
                )
            ) {
                preparationReasons[id] = "animation"
                preparedIds += id
                continue
            }
            val maximum = policy.getLong("maxOutputBytes")
            // The prepared output has to fit into the 768 MiB total of the batch.
            require(maximum <= 805306368L - files.values.sumOf { it.length() }) { "Не удалось сжать файл. Файл не отправлен." }
            active()
            var videoOptions: Map<String, Any?>? = null
            if (kind == "video") {
                val metadata = mediaPreparer.inspectChatVideo(
                    Uri.fromFile(source).toString(),
                    policy.getLong("maxInputBytes")
                )
                active()
                val plan = GlimShareMediaPolicy.chatVideoPlan(
                    policy,
                    mime,
                    source.length(),
                    metadata
                )
                // A video that already meets the profile is kept as it is.
                if (!plan.compress) {
                    preparationReasons[id] = "profile-compliant"
                    preparedIds += id
                    continue
                }
                videoOptions = plan.options
            }
            val prepared: Map<String, Any?> =
                if (kind == "image") {
                    prepareImageForShare(
                        id,
                        Uri.fromFile(source).toString(),
                        GlimShareMediaPolicy.imageOptions(policy, mime)
                    )
                } else {
                    mapOf(
                        "uri" to runBlocking {
                            mediaPreparer.chatVideo(
                                id,
                                Uri.fromFile(source).toString(),
                                requireNotNull(videoOptions),
                                { active() }
                            )
                        },
                        "mime" to "video/mp4",
                        "retainedOriginal" to false
                    )
                }
            val preparedUri = Uri.parse(prepared.getValue("uri") as String)
            // The output must be a file uri of a non-empty file no larger than the policy's
            // maxOutputBytes.
            require(preparedUri.scheme == "file")
            val prepUri = File(requireNotNull(preparedUri.path))
                .canonicalFile
            var replaced = false
            var prepared2: File? = null
            try {
                active()
                require(prepUri.isFile && prepUri.length() in 1..maximum)
                // The separator suffix keeps a sibling folder such as "cache2" from matching the
                // cache path.
                require(prepUri.path.startsWith("${cacheDir.canonicalPath}${File.separator}"))
                // A different file means a new output was produced; the same file means the
                // preparer kept the source.
                if (prepUri != source.canonicalFile) {
                    val digest = MessageDigest.getInstance("SHA-256")
                    prepUri.inputStream().use {
                        val buffer = ByteArray(1 shl 18)
                        try {
                            while (true) {
                                active()
                                val count = it.read(buffer)
                                if (count == -1) break
                                digest.update(buffer, 0, count)
                            }
                        } finally {
                            buffer.fill(0)
                        }
                    }
                    active()
                    val preparedDescriptor = JSONObject()
                        .put("id", id)
                        .put(
                            "name",
                            GlimShareMediaPolicy.preparedName(
                                descriptor.getString("name"),
                                kind
                            )
                        )
                        .put("mime", prepared.getValue("mime"))
                        .put("kind", kind)
                        .put("bytes", prepUri.length())
                        .put("digest", hex(digest.digest()))
                    // The output moves into staging as "<id>-prepared".
                    val prepared3 = File(staging, "$id-prepared")
                    check(prepUri.renameTo(prepared3))
                    prepared2 = prepared3
                    active()
                    // The swap happens under inputLock, so inputSnapshot sees either the old or
                    // the new pair. If the original cannot be deleted, both entries are restored
                    // and the call fails.
                    synchronized(inputLock) {
                        files[id] = prepared3
                        descriptors.put(index, preparedDescriptor)
                        if (!source.delete()) {
                            files[id] = source
                            descriptors.put(index, descriptor)
                            throw IllegalStateException("Could not replace prepared source")
                        }
                        replaced = true
                    }
                    preparedIds += id
                    preparationReasons[id] = "compressed"
                } else {
                    // No new output was produced, so the source stays; any separate output file
                    // must be deletable.
                    check(
                        prepUri == source.canonicalFile || prepUri.delete()
                    )
                    preparationReasons[id] =
                        if (prepared["width"] == 0) "animation" else "compact-original"
                    preparedIds += id
                }
            } finally {
                // Unless the swap completed, the output is deleted, whether it is still in the
                // cache or already renamed into staging.
                if (!replaced && prepUri != source.canonicalFile) {
                    prepUri.delete()
                    prepared2?.delete()
                }
            }
        }
        active()
        inputPrepared = true
        return inputSnapshot()
    }

    // Reads the bundled media compression profiles; the asset may not exceed 64 KiB.
    private fun loadMediaCompressionProfiles(): JSONObject =
        assets.open("glim-share/media-compression-profiles-v1.json").use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // More than 65536 bytes fails before the rest of the asset is read.
                check(output.size() + count <= 65536)
                output.write(buffer, 0, count)
            }
            JSONObject(output.toString("UTF-8"))
        }

    /**
     * Sends [requestId, result, error] to window.__glimShareReply on the main thread, for example
     * apply(null,[7,{...},null]). The reply is dropped if the activity closed, the view was
     * replaced or generation accepted is no longer current. JSONArray's text form quotes every
     * value, so it lands in the script as one array literal.
     */
    internal fun reply(value: WebView, accepted: Int, requestId: Int, result: Any? = null, error: String? = null) {
        val envelope = JSONArray().put(requestId).put(result ?: JSONObject.NULL).put(error ?: JSONObject.NULL)
        val script = "window.__glimShareReply.apply(null,$envelope)"
        runOnUiThread { if (alive && web == value && windowState.accepts(accepted)) value.evaluateJavascript(script, null) }
    }

    /**
     * Sends one page-requested API call to the account server. The path must be a known legacy
     * path or a v3 secure path authorized by the gateway, and targets, recipients, groups and
     * capsules in the body are asserted first. The reply must be 2xx JSON of at most 4,000,000
     * bytes. Failures of the audience lookups and recover calls are rethrown as typed failures
     * with a class such as http-404, timeout or network.
     */
    private fun request(
        operation: JSONObject,
        session: JSONObject,
        gateway: () -> GlimSecureShareGateway,
        binaryBody: ByteArray? = null
    ): Any {
        val path = operation.getString("path")
        // The video-file-policy request may carry neither data nor a target.
        require(
            !(path == "/api/video-file-policy" && (
                operation.has("data") && !operation.isNull("data") ||
                    operation.has("target") && !operation.isNull("target")
                ))
        )
        val v3Path = path.startsWith("/api/secure-messaging/v3/")
        val audience = path.startsWith("/api/media-v2/") ||
            path.startsWith("/api/secure-messaging/v3/media-v2/")
        val recover = if (path == "/api/media-v2/recover")
            "media-v2"
        else if (path == "/api/secure-messaging/v3/media-v2/recover")
            "secure-media-v2"
        else null
        val legacy = setOf(
            "/api/blocks", "/api/contacts/removals", "/api/groups", "/api/video-file-policy",
            "/api/files/start", "/api/files/part", "/api/files/announce", "/api/envelope",
            "/api/groups/history/files/start", "/api/groups/history/files/part", "/api/groups/history/send",
            "/api/media-v2/protocol", "/api/media-v2/start", "/api/media-v2/recover",
            "/api/media-v2/finalize", "/api/media-v2/cancel"
        )
        val operationTarget = operation.optJSONObject("target")
        val operationData = operation.optJSONObject("data")
        // Only bodyless fetches of blocks, removals and groups count as audience lookups with
        // typed failures.
        val stagedOperation = if (binaryBody == null && operation.isNull("data") && operation.isNull("target")) {
            when (path) {
                "/api/blocks" -> "blocks"
                "/api/contacts/removals" -> "removals"
                "/api/groups" -> "groups"
                else -> null
            }
        } else null
        if (path == "/api/files/announce") {
            require(binaryBody == null)
            authorizeFileAnnouncement(operationData, gateway())
        }
        val owned = if (v3Path) {
            val sender = gateway()
            val target = operation.getJSONObject("target")
            // Returns the room id the gateway allows; the response's rooms list is later cut down
            // to that id.
            sender.authorizeRequest(path, target, operationData)
        } else {
            require(
                path in legacy ||
                    binaryBody != null && path in setOf("/api/files/parts", "/api/groups/history/files/parts")
            )
            if (operationTarget != null) legacyTarget(operationTarget, gateway())
            if (operationData != null) {
                operationData.optString("recipient").takeIf { it.isNotEmpty() }?.let { gateway().assertLegacyPeer(it) }
                operationData.optString("groupId").takeIf { it.isNotEmpty() }?.let {
                    gateway().assertLegacyGroup(it)
                }
                operationData.optJSONArray("capsules")?.let { capsules ->
                    for (index in 0 until capsules.length()) {
                        val recipient = capsules.getJSONObject(index).getString("recipient")
                        // A capsule addressed to the owner is checked as the group, any other as a
                        // peer.
                        if (recipient == owner) gateway().assertLegacyGroup(operationData.getString("groupId"))
                        else gateway().assertLegacyPeer(recipient)
                    }
                }
                if (path == "/api/files/part") {
                    // A file part is also checked against the target of the stored job it belongs
                    // to.
                    legacyTarget(personalUploadJob(operationData.getString("id")).getJSONObject("target"), gateway())
                }
            }
            null
        }
        val endpoint = URL(session.getString("url"))
        require(
            endpoint.protocol == "https" &&
                endpoint.userInfo == null &&
                endpoint.query == null &&
                endpoint.ref == null
        )
        active()
        // Binary group parts put the group id in the query, since the body carries no JSON.
        val historyQuery = if (binaryBody != null && path == "/api/groups/history/files/parts") {
            "?groupId=${requireNotNull(operationData).getString("groupId")}"
        } else ""
        val actualUrl = URL(serverOrigin(endpoint), "$path$historyQuery")
        val opened = actualUrl.openConnection() as HttpURLConnection
        val pinned = bindConnection(opened)
        return try {
            opened.instanceFollowRedirects = false
            opened.connectTimeout = 15_000
            // Reads may wait 90 seconds, much longer than the 15-second connect timeout.
            opened.readTimeout = 90_000
            opened.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
            opened.setRequestProperty(
                "Content-Type",
                if (binaryBody == null) "application/json" else "application/vnd.glim.file-parts-v1"
            )
            opened.setRequestProperty("X-Svoi-Client", "android")
            for ((name, value) in GlimServiceEndpointPolicy.headers(endpoint.toExternalForm())) {
                opened.setRequestProperty(name, value)
            }
            val appPackage = packageManager.getPackageInfo(packageName, 0)
            appPackage.versionName?.takeIf { it.isNotEmpty() }?.let {
                opened.setRequestProperty("X-Glim-Version", it)
            }
            val appBuild = appPackage.longVersionCode
            // The build header is sent only for a positive version code.
            if (appBuild > 0L) opened.setRequestProperty("X-Glim-Build", appBuild.toString())
            if (audience) opened.setRequestProperty("X-Svoi-Instance", mediaV2Instance(session))
            // A body makes the request a POST; without one it stays a GET.
            if (operationData != null) {
                opened.requestMethod = "POST"
                opened.doOutput = true
                opened.outputStream.use { output ->
                    output.write(binaryBody ?: operationData.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = opened.responseCode
            // A missing video policy endpoint (404 or 405) is reported as a server that must be
            // updated for videos over 20 MB.
            if (path == "/api/video-file-policy" && status in setOf(404, 405)) throw ProtocolException(
                "Для отправки видео больше 20 МБ требуется обновление сервера Glim."
            )
            if (stagedOperation != null && status !in 200..299) {
                throw GlimShareAudienceFailure(
                    stagedOperation,
                    if (status in 100..599) "http-$status" else "response"
                )
            }
            if (recover != null && status !in 200..299) {
                throw GlimShareRecoverFailure(
                    recover,
                    if (status in 100..599) "http-$status" else "response"
                )
            }
            check(status in 200..299)
            val responseText = opened.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    active()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // An oversized audience reply becomes a typed failure; any other oversized
                    // reply fails the requirement.
                    if (stagedOperation != null && output.size() + count > 4_000_000) {
                        throw GlimShareAudienceFailure(stagedOperation, "response")
                    }
                    require(output.size() + count <= 4_000_000)
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            }
            active()
            JSONObject(responseText).also { body ->
                owned?.let { allowed ->
                    val rooms = body.optJSONArray("rooms") ?: JSONArray()
                    body.put("rooms", JSONArray().also { approved ->
                        for (index in 0 until rooms.length()) {
                            val room = rooms.getJSONObject(index)
                            if (room.optString("id") == allowed) approved.put(room)
                        }
                    })
                }
            }
        } catch (error: JSONException) {
            // Unparsable JSON from an audience lookup becomes a typed "response" failure.
            if (stagedOperation != null) {
                throw GlimShareAudienceFailure(stagedOperation, "response")
            }
            throw error
        } catch (error: IOException) {
            // A network error clears the cached origin, so the next request resolves it again.
            transportOrigin = null
            val failureClass = if (error is SocketTimeoutException) "timeout" else "network"
            if (recover != null) throw GlimShareRecoverFailure(recover, failureClass)
            if (stagedOperation != null) {
                throw GlimShareAudienceFailure(stagedOperation, failureClass)
            }
            throw error
        } finally {
            opened.disconnect()
            // The connection is closed before its binding is released, so the lease or the
            // connection field never points at a live request.
            pinned.close()
        }
    }

    // Grows the staging allocation in steps of at least 64 MiB, keeping 32 MiB of the volume free.
    private fun reserveStaging(file: RandomAccessFile, reserved: Long, needed: Long, maximum: Long): Long {
        require(reserved in 0L..maximum && needed in 1L..maximum)
        if (needed <= reserved) return reserved
        // For example reserved 0 and needed 10 MiB give a target of 64 MiB; reserved 64 MiB and
        // needed one byte more give 128 MiB; maximum caps the last step.
        val target = minOf(maximum, maxOf(needed, 67_108_864L + reserved))
        val growth = target - reserved
        // At least 32 MiB of the volume must remain free after the growth, or the copy fails with
        // an out-of-space message.
        require(StatFs(staging.absolutePath).availableBytes >= 33_554_432L + growth) {
            "Недостаточно свободного места для подготовки видео."
        }
        // Allocating the blocks now makes a full disk fail here instead of in the middle of a
        // write.
        Os.posix_fallocate(file.fd, reserved, growth)
        return target
    }

    /**
     * Decides whether a shared video can be read straight from its provider instead of copied. It
     * needs a known size within maximum, a seekable descriptor and a persisted read permission,
     * and mediaV2ShareInputRoute makes the final choice. On success the uri and the open
     * descriptor are kept and a media v2 descriptor is returned; otherwise it returns null and the
     * descriptor is closed.
     */
    private fun retainDirectVideo(
        uri: Uri,
        id: String,
        name: String,
        mime: String,
        maximum: Long,
    ): JSONObject? {
        val descriptor = contentResolver.openFileDescriptor(uri, "r") ?: return null
        var retained = false
        try {
            val queried = run {
                var value = -1L
                contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) value = cursor.getLong(index)
                }
                value
            }
            // Takes the smaller positive of the queried and the descriptor size; for example 5000
            // and -1 give 5000, and two unknown sizes return null.
            val bytes = listOf(queried, descriptor.statSize).filter { it > 0L }.minOrNull() ?: return null
            if (bytes !in 1..maximum) return null
            var seekable = false
            try {
                // Seeking to the current position and back tests seekability without moving the
                // read position; a pipe fails here.
                val offset = Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_CUR)
                Os.lseek(descriptor.fileDescriptor, offset, OsConstants.SEEK_SET)
                seekable = true
            } catch (_: Throwable) {
                // Not seekable; the input is not served directly.
            }
            // Uses an existing persisted read grant or tries to take one; any failure counts as
            // not persisted.
            val persisted = if (seekable) runCatching {
                contentResolver.persistedUriPermissions.any {
                    it.uri == uri && it.isReadPermission
                } || run {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    contentResolver.persistedUriPermissions.any {
                        it.uri == uri && it.isReadPermission
                    }
                }
            }.getOrDefault(false) else false
            if (mediaV2ShareInputRoute(seekable, persisted) != GlimMediaV2ShareInputRoute.DIRECT_PROVIDER) {
                return null
            }
            directVideoUris[id] = uri
            directVideoHandles[id] = descriptor
            retained = true
            return JSONObject()
                .put("id", id)
                .put("name", name)
                .put("mime", mime)
                .put("kind", "video")
                .put("bytes", bytes)
                .put("digest", "0".repeat(64))
                .put("mediaV2", 2)
                .put("restartDurable", true)
        } finally {
            if (!retained) descriptor.close()
        }
    }

    /**
     * Restarts the page after a failure: aborts current work and the old view. If bootstrap never
     * set owner, it runs again. Otherwise a new generation starts, the account is rechecked with
     * active() on worker, and the page is shown again or input loading begins.
     */
    private fun retryStartup() {
        if (!alive || !windowState.mayRetry() || inputFailed) return
        stopStartupWatchdog()
        connection?.disconnect()
        uploadRuns.cancelCurrent()
        disposeWeb()
        if (owner.isEmpty()) {
            bootstrap()
            return
        }
        val index = windowState.begin()
        panel("Подготавливаем окно отправки…\nPreparing sharing…", false)
        watchStartup(index)
        worker.execute {
            try {
                active()
                runOnUiThread {
                    if (alive && windowState.accepts(index)) {
                        try {
                            if (inputStarted) showPage() else loadInput()
                        } catch (_: Throwable) {
                            error()
                        }
                    }
                }
            } catch (_: Throwable) {
                runOnUiThread { if (windowState.accepts(index)) this.error() }
            }
        }
    }

    /**
     * Encrypts with LocalSecretBox when there is no peer and with MediaWireBox for a peer.
     * active() runs before, during and after, so a closed run stops sealing.
     */
    private fun sealWire(
        plainText: String,
        key: String,
        peer: String?,
    ): String {
        active()
        val sealed = if (peer == null) {
            LocalSecretBox().encrypt(plainText, key, ::active)
        } else {
            MediaWireBox().encrypt(plainText, peer, key, ::active)
        }
        active()
        return sealed
    }

    /**
     * Chooses the origin for requests to base. A direct endpoint reuses a cached API_ORIGIN or is
     * verified first, with its call registered for cancel. Any base other than the one listed
     * address is used as it is. For that address a cached origin is reused or candidates are
     * probed at /health. Every returned origin passes through serverOriginPinned.
     */
    private fun serverOrigin(base: URL): URL {
        if (GlimServiceEndpointPolicy.usesDirect(base.toExternalForm())) {
            transportOrigin?.takeIf { pinned -> pinned.toExternalForm() == GlimServiceEndpointPolicy.API_ORIGIN }?.let {
                return serverOriginPinned(it)
            }
            GlimServiceEndpointPolicy.verify { call ->
                serviceIdentityCall = call
                val binding = uploadLease.get()?.bind { call.cancel() }
                AutoCloseable {
                    binding?.close()
                    if (serviceIdentityCall === call) {
                        serviceIdentityCall = null
                    }
                }
            }
            active()
            uploadLease.get()?.check()
            return serverOriginPinned(URL(GlimServiceEndpointPolicy.API_ORIGIN)).also { transportOrigin = it }
        }
        if (base.toString() !in listOf("https://203.0.113.40", "https://203.0.113.40/")) {
            return serverOriginPinned(base)
        }
        transportOrigin?.let { return serverOriginPinned(it) }
        // Each candidate origin is accepted only if its health endpoint answers ok with version 1.
        val resolved = GlimSharedLinks.serverOrigin(base.toString()) { origin ->
            val probe = URL(origin + "/health").openConnection() as HttpURLConnection
            val binding = bindConnection(probe)
            probe.instanceFollowRedirects = false
            probe.connectTimeout = 1500
            probe.readTimeout = 1500
            try {
                // A candidate passes only with status 200 and a first read of at most 1024 bytes
                // that parses to ok true and version 1; any exception rejects it.
                probe.responseCode == 200 && probe.inputStream.use { input ->
                    val buffer = ByteArray(1024)
                    val read = input.read(buffer)
                    read > 0 && JSONObject(String(buffer, 0, read, Charsets.UTF_8)).let { health ->
                        health.optBoolean("ok") && health.optInt("version") == 1
                    }
                }
            } catch (_: Exception) {
                false
            } finally {
                probe.disconnect()
                binding.close()
            }
        }
        active()
        return serverOriginPinned(URL(resolved)).also { transportOrigin = it }
    }

    /**
     * Offers the origin to the current upload lease, if there is one, before it is used.
     */
    private fun serverOriginPinned(url: URL): URL {
        uploadLease.get()?.acceptOrigin(url.toExternalForm())
        return url
    }

    private fun shareGateway(operationContext: JSONObject): GlimSecureShareGateway {
        var confirmedId: String? = null
        return GlimSecureShareGateway(this, owner) { reply: JSONObject ->
            active()
            val expected = confirmedId
                ?: operationContext.optJSONObject("identity")
                    ?.optString("id")
                    .orEmpty()
                    .also { confirmedId = it }
            expected.isNotEmpty() && reply.optString("id") == expected
        }
    }

    /**
     * Builds a fresh WebView for the current generation. JavaScript is on, file, content and DOM
     * storage access are off, and navigation and every subresource load are blocked. The bundled
     * page is registered under GlimShare and then loaded. A main-frame error or a lost renderer
     * fails the window only while that view is still current.
     */
    private fun showPage() {
        if (!alive) return
        val generation = windowState.generation
        val asset = BufferedReader(
            InputStreamReader(assets.open("glim-share/share.html"), Charsets.UTF_8),
        ).use { it.readText() }
        val webView = WebView(this)
        web = webView
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
        }
        webView.setBackgroundColor(android.graphics.Color.rgb(0xED, 0xF3, 0xF8))
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels every navigation, so the page can never leave the loaded
            // HTML.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

            // Every subresource request gets an empty response, so the page can load nothing from outside.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse =
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (request.isForMainFrame && web === view) failWindow(generation)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: android.webkit.RenderProcessGoneDetail,
            ): Boolean {
                if (web === view) failWindow(generation)
                // Returning true reports the renderer loss as handled, so the app keeps running
                // and shows the failure panel.
                return true
            }
        }
        // The interface is tied to this generation and view; disposeWeb removes it before
        // destroying the view.
        webView.addJavascriptInterface(ShowPageBridge(this, generation, webView), "GlimShare")
        host.addView(webView, 0, FrameLayout.LayoutParams(-1, -1))
        nativePanel.bringToFront()
        sizeWindow()
        watchStartup(generation)
        // Posted so the load runs after the view is attached, and it still checks that view and
        // generation are current.
        webView.post(WebViewLoadTask(this, webView, generation, asset))
    }

    private class WebViewLoadTask(
        private val owner: GlimShareActivity,
        private val target: WebView,
        private val generation: Int,
        private val html: String,
    ) : Runnable {
        override fun run() = loadPageIfCurrent(owner, target, generation, html)
    }

    internal fun sizeWindow() {
        window.setLayout(-1, -1)
        host.requestLayout()
    }

    internal fun stopStartupWatchdog() {
        startupTimeout?.let { ui.removeCallbacks(it) }
        startupTimeout = null
    }

    private class ImageHeaderListener : ImageDecoder.OnHeaderDecodedListener {
        override fun onHeaderDecoded(
            decoder: ImageDecoder,
            info: ImageDecoder.ImageInfo,
            source: ImageDecoder.Source,
        ) = thumbnailHeaderListener(decoder, info, source)
    }

    /**
     * Returns a JPEG data URL preview for an input id, or null when the id is unknown, the kind
     * has no preview, decoding fails or the JPEG at quality 65 exceeds 96 KiB. Images decode from
     * the staged file with the longer side at most 256 px. Videos take the closest sync frame at
     * time 0, within 256 by 256, from the direct uri or the staged file.
     */
    @Throws(JSONException::class)
    private fun thumbnail(requestId: String): String? {
        val descriptor = (0 until descriptors.length())
            .map { descriptors.getJSONObject(it) }
            .firstOrNull { it.optString("id") == requestId }
        val value = descriptor ?: return null
        val file = files[requestId]
        return try {
            val bitmap = if (value.optString("kind") == "image" && file != null) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), ImageHeaderListener())
            } else if (value.optString("kind") == "video") {
                val retriever = MediaMetadataRetriever()
                try {
                    val uri = directVideoUris[requestId]
                    if (uri != null) {
                        retriever.setDataSource(this, uri)
                    } else {
                        if (file == null) return null
                        retriever.setDataSource(file.path)
                    }
                    retriever.getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        256,
                        256,
                    )
                } finally {
                    retriever.release()
                }
            } else {
                null
            } ?: return null
            try {
                val bytes = ByteArrayOutputStream()
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 65, bytes) || bytes.size() > 96 * 1024) return null
                "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            } finally {
                // The bitmap is released even when compression fails or the result is too large.
                bitmap.recycle()
            }
        } catch (e: Exception) {
            null
        }
    }

    // Confirms the owner's server still serves a valid ordinary-status proof; a confirmed snapshot is cached in verified.
    private fun verifyShareGateway(
        activity: GlimShareActivity,
        pending: JSONObject,
        verified: Ref.ObjectRef<String?>,
        snapshot: JSONObject,
    ): Boolean {
        activity.active()
        val credential = activity.store.owner(activity.owner)
        val expectedUrl = credential.getString("url")
        // The pending account's URL must equal the stored one.
        require(pending.getString("url") == expectedUrl)
        val configured = URL(expectedUrl)
        require(configured.protocol == "https" && configured.host.isNotEmpty() && configured.userInfo == null && configured.query == null && configured.ref == null)
        val expectedEndpoint = activity.serverOrigin(configured)
        // Joins URL, origin, instance and revision with '|', so a new revision in the gateway
        // snapshot forces a new proof fetch.
        val cacheKey = "$expectedUrl|${expectedEndpoint.toExternalForm()}|${snapshot.getString("instance")}|${snapshot.getLong("revision")}"
        if (verified.element == cacheKey) {
            activity.active()
            return true
        }
        val connection = URL(
            expectedEndpoint,
            "/api/secure-messaging/v3/migration/ordinary-status",
        ).openConnection() as HttpURLConnection
        val ticket = activity.bindConnection(connection)
        var body = ByteArray(0)
        var error: Throwable? = null
        connection.apply {
            instanceFollowRedirects = false
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("Authorization", "Bearer " + credential.getString("token"))
            setRequestProperty("X-Svoi-Client", "android")
            GlimServiceEndpointPolicy.headers(configured.toExternalForm()).forEach { (name, value) ->
                setRequestProperty(name, value)
            }
        }
        // Finishing the fetch after the deadline fails with "Share permission request expired".
        val deadline = GlimShareProofDeadline(connection)
        try {
            check(connection.responseCode == 200)
            check(connection.contentLengthLong <= 4096)
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    activity.active()
                    val read = input.read(buffer)
                    if (read < 0) break
                    check(output.size() + read <= 4096)
                    output.write(buffer, 0, read)
                }
                body = output.toByteArray()
            }
            if (!deadline.complete()) throw IllegalStateException("Share permission request expired")
        } catch (failure: IOException) {
            // A network failure clears the cached origin before the error is rethrown below.
            activity.transportOrigin = null
            error = failure
        } catch (failure: Throwable) {
            error = failure
        }
        // Cleanup runs after success and failure alike, before any stored error is rethrown.
        deadline.close()
        connection.disconnect()
        ticket.close()
        error?.let { throw it }
        activity.active()
        val currentCredential = activity.store.owner(activity.owner)
        // Identity, URL and origin are checked again after the fetch, so a proof fetched while the
        // account changed is rejected. Only an accepted proof stores the cache key.
        val stillCurrent = activity.identity(currentCredential) == activity.identity(credential) &&
            currentCredential.getString("url") == expectedUrl &&
            activity.serverOrigin(URL(currentCredential.getString("url"))).toExternalForm() == expectedEndpoint.toExternalForm() &&
            GlimShareOrdinaryRecovery.acceptsProof(body, activity.owner)
        activity.active()
        if (stillCurrent) verified.element = cacheKey
        return stillCurrent
    }

    /**
     * Seals and uploads one part in JSON mode or up to two in binary mode for a stored version-1
     * job. Each part reuses a sealed wire-N.json from an earlier attempt, or is built from
     * source-N.json, length-checked, wrapped for a group or peer, sealed and stored. The batch
     * then goes through request to the single or multiple part endpoint.
     */
    private fun uploadParts(args: JSONObject, context: JSONObject, gateway: GlimSecureShareGateway): Any? {
        require(
            args.keys().asSequence().toSet() ==
                setOf("job", "indices", "binary"),
        )
        val jobId = args.getString("job")
        require("[a-f0-9]{32}".toRegex().matches(jobId))
        val binary = args.get("binary") as? Boolean
            ?: error("INVALID_SHARE_BATCH")
        val indicesInput = args.getJSONArray("indices")
        // A binary batch may carry two parts, a JSON batch only one.
        val batchLimit = if (binary) {
            2
        } else {
            1
        }
        require(indicesInput.length() in 1..batchLimit)
        val indices = (0 until indicesInput.length()).map { position ->
            val index = indicesInput.get(position) as? Number
            // Each index must be a whole, non-negative number within Int range; 1.5 or -1 fails.
            require(
                index != null &&
                    index.toDouble() >= 0.0 &&
                    index.toDouble() <= Int.MAX_VALUE.toDouble() &&
                    index.toDouble() == index.toInt().toDouble(),
            )
            index.toInt()
        }
        require(indices.distinct().size == indices.size)
        val job = store.read(owner, jobId, "job.json")
            ?: error("UNKNOWN_SHARE_JOB")
        require(
            job.opt("v") is Number &&
                job.getDouble("v") == 1.0 &&
                job.optString("owner") == owner &&
                job.optString("id") == jobId &&
                job.opt("complete") == false,
        )
        val target = job.getJSONObject("target")
        val kind = target.getString("kind")
        require(kind in setOf("peer", "group"))
        val group = kind == "group"
        val targetId = target.getString("id")
        val wireId = job.getString("wireId")
        require("[a-f0-9]{32}".toRegex().matches(wireId))
        if (group) {
            require("[a-f0-9]{32}".toRegex().matches(targetId))
        } else {
            // A peer job's wire id must equal its job id, and its target must be 64 hex and not
            // the owner.
            require(
                wireId == jobId &&
                    targetId != owner &&
                    "[a-f0-9]{64}".toRegex().matches(targetId),
            )
        }
        val file = job.getJSONObject("file")
        val fileParts = GlimShareStore.fileParts(file)
        require(indices.all { it in 0 until fileParts })
        // Group parts use the job's own key, peer parts the account secret key.
        val payloadKey = if (group) {
            job.getString("payloadKey")
        } else {
            context.getString("secretKey")
        }
        require("[a-f0-9]{64}".toRegex().matches(payloadKey))
        active()
        legacyTarget(target, gateway)
        val uploaded = JSONArray()
        indices.forEach { index ->
            active()
            val wireFile = "wire-$index.json"
            // Reuse a part sealed by an earlier attempt, else seal it from the staged source.
            val existing = store.readPart(owner, jobId, wireFile, ::active)
            val encrypted = existing ?: run {
                val source = store.readPart(
                    owner,
                    jobId,
                    "source-$index.json",
                    ::active,
                )
                    ?: error("MISSING_SHARE_SOURCE")
                val base64 = source.getString("base64")
                // 349528 is the base64 length of 262144 bytes (87382 groups of four characters).
                require(
                    base64.length <= 349528 &&
                        base64.matches(Regex("[A-Za-z0-9+/]*={0,2}")),
                )
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                try {
                    // Expected part length; for a 600000-byte file, index 2 must decode to 600000
                    // - 524288 = 75712 bytes.
                    val expected = minOf(
                        262144L,
                        maxOf(
                            0L,
                            file.getLong("bytes") -
                                262144L * index,
                        ),
                    )
                    require(bytes.size.toLong() == expected)
                } finally {
                    // The decoded bytes serve only for the length check and are cleared; the wire
                    // carries the base64 text.
                    bytes.fill(0)
                }

                val wire = if (group) {
                    JSONObject()
                        .put("v", 2)
                        .put("groupId", targetId)
                        .put("wireId", wireId)
                        .put("index", index)
                        .put("base64", base64)
                } else {
                    JSONObject()
                        .put("v", 1)
                        .put("id", jobId)
                        .put("from", owner)
                        .put("to", targetId)
                        .put("mode", "vps-relay")
                        .put("time", job.getLong("time"))
                        .put("type", "file-part")
                        .put(
                            "data",
                            JSONObject()
                                .put("index", index)
                                .put("base64", base64),
                        )
                }
                val encodedWire = GlimShareWireJson.encode(
                    wire,
                    ::active,
                )
                val sealed = JSONObject(
                    sealWire(encodedWire, payloadKey, if (group) null else targetId),
                )
                active()
                store.writePart(owner, jobId, wireFile, sealed, ::active)
                sealed
            }
            // A sealed part must have exactly nonce and ciphertext, whether new or reused.
            require(
                encrypted.keys().asSequence().toSet() ==
                    setOf("nonce", "ciphertext"),
            )
            // Works on a copy, so adding "part" leaves the stored sealed part as it is.
            uploaded.put(JSONObject(encrypted.toString()).put("part", index))
        }
        val binaryBody = GlimSharePartBinary.encode(wireId, uploaded)
        val data = if (binary) {
            JSONObject()
                .put("id", wireId)
                .put("parts", uploaded)
        } else {
            // JSON mode sends the single sealed part itself with the wire id added.
            uploaded.getJSONObject(0).put("id", wireId)
        }
        if (group) {
            data.put("groupId", targetId)
        }
        val path = (if (group) "/api/groups/history/files/" else "/api/files/") +
            (if (binary) "parts" else "part")
        active()
        return request(
            JSONObject()
                .put("path", path)
                .put("data", data)
                .put("target", target),
            context,
            { gateway },
            if (binary) binaryBody else null,
        )
    }

    /**
     * Requires ok true and an uploaded list equal to indices in order; indices [3,4] need [3,4],
     * and [4,3] fails.
     */
    internal fun validateUploadAcknowledgment(response: Any?, indices: JSONArray) {
        require(response is JSONObject && response.opt("ok") == true)
        val uploaded = response.getJSONArray("uploaded")
        require(uploaded.length() == indices.length())
        for (i in 0 until indices.length()) {
            val part = uploaded.get(i)
            require(part is Int && part == indices.getInt(i))
        }
    }

    private fun watchStartup(page: Int) {
        // Only one watchdog is pending at a time, so a new page cancels the previous timer.
        stopStartupWatchdog()
        // Fails the window if it has not become ready within the startup grace period.
        val timeout = Runnable {
            if (alive && windowState.accepts(page) && !windowState.ready) {
                failWindow(page)
            }
        }
        startupTimeout = timeout
        ui.postDelayed(timeout, 8000L)
    }

    /**
     * Result of the credential prompt started in bootstrap: success starts a watchdog for the
     * current generation and loads input, and any other result closes the share.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (alive && requestCode == 71) {
            if (resultCode == RESULT_OK) {
                watchStartup(windowState.generation)
                loadInput()
                return
            }
            closeShare()
        }
    }

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = GlimShareStore(this)
        // A random folder per activity keeps shares from mixing staged files, and onDestroy
        // deletes it.
        val file = File(cacheDir, "glim-share-" + UUID.randomUUID())
        file.mkdirs()
        staging = file
        val layout = FrameLayout(this)
        layout.minimumWidth = 1
        layout.minimumHeight = 1
        layout.setBackgroundColor(Color.rgb(237, 243, 248))
        host = layout
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        val padding = (20 * panel.resources.displayMetrics.density).toInt()
        panel.setPadding(padding, padding, padding, padding)
        panel.setBackgroundColor(Color.rgb(237, 243, 248))
        nativePanel = panel
        host.addView(
            panel,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        setContentView(host)
        configureWindowInsets()
        sizeWindow()
        bootstrap()
    }

    /**
     * Repeats closeShare's aborts without finishing, then closes the media bridge only if it was
     * created, closes retained provider descriptors, stops the executors, destroys the page and
     * deletes staging. uploadWorker uses shutdown instead of shutdownNow, so tasks already queued
     * there still run.
     */
    public override fun onDestroy() {
        alive = false
        windowState.close()
        stopStartupWatchdog()
        uploadRuns.close()
        connection?.disconnect()
        inputConnection?.disconnect()
        serviceIdentityCall?.cancel()
        mediaPreparer.close()
        if (mediaV2Owner.isInitialized()) {
            mediaV2.close()
        }
        for (descriptor in directVideoHandles.values) {
            runCatching { descriptor.close() }
        }
        directVideoHandles.clear()
        directVideoUris.clear()
        worker.shutdownNow()
        uploadWorker.shutdown()
        mediaV2UploadWorker.shutdownNow()
        mediaV2ControlWorker.shutdownNow()
        inputWorker.shutdownNow()
        avatarWorker.shutdownNow()
        disposeWeb()
        if (::staging.isInitialized) staging.deleteRecursively()
        super.onDestroy()
    }

    companion object {
        private const val MEDIA_V2_SOURCE_MAX_BYTES = 2147483648L
        private const val MEDIA_V2_STAGE_RESERVATION_BYTES = 67108864L
        private const val MEDIA_V2_STAGE_SAFETY_BYTES = 33554432L
    }

}

/**
 * Loads the page HTML only if the activity is alive, the view is still web and the generation is
 * current. The base URL is in the reserved .invalid domain, and the client answers every other
 * request with an empty response.
 */
private fun loadPageIfCurrent(
    activity: GlimShareActivity,
    webView: WebView,
    generation: Int,
    html: String,
) {
    if (activity.alive && activity.web === webView && activity.windowState.accepts(generation)) {
        webView.requestLayout()
        webView.loadDataWithBaseURL(
            "https://glim-share.invalid/",
            html,
            "text/html",
            "UTF-8",
            null,
        )
    }
}

/**
 * Scales the longer side down to at most 256 px and never up: 4000x3000 becomes 256x192, while
 * 100x50 stays as it is. Each side is at least 1 px, and the software allocator keeps the bitmap
 * in ordinary memory.
 */
private fun thumbnailHeaderListener(
    decoder: ImageDecoder,
    info: ImageDecoder.ImageInfo,
    @Suppress("UNUSED_PARAMETER") source: ImageDecoder.Source,
) {
    val largest = max(info.size.width, info.size.height).toDouble()
    val scale = min(1.0, 256.0 / largest)
    decoder.setTargetSize(
        max(1, (info.size.width * scale).toInt()),
        max(1, (info.size.height * scale).toInt()),
    )
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
}
