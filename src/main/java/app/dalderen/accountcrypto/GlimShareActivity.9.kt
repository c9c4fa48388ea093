package app.dalderen.accountcrypto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.dalderen.securemessaging.GlimShareOrdinaryRecovery
import app.dalderen.securemessaging.GlimShareProofDeadline
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GlimShareActivity : Activity() {
    private lateinit var store: GlimShareStore
    private var owner = ""
    private val files = mutableMapOf<String, File>()
    private val directVideoUris = mutableMapOf<String, Uri>()
    private val descriptors = JSONArray()
    internal val windowState = GlimShareWindowState()
    private val ui = Handler(Looper.getMainLooper())
    @Volatile
    internal var alive = false
    internal lateinit var host: FrameLayout
    internal lateinit var nativePanel: LinearLayout
    internal var web: WebView? = null
    @Volatile
    private var transportOrigin: URL? = null
    @Volatile
    private var connection: HttpURLConnection? = null
    private var startupTimeout: Runnable? = null

    private fun showPage() {
        if (!alive) return
        // Callbacks capture this generation so a replaced window's WebView cannot fail or drive
        // the current one.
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
            // Returning true blocks every navigation away from the loaded page.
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
                return true
            }
        }
        webView.addJavascriptInterface(GlimShareBridge(this, generation, webView), "GlimShare")
        // The WebView goes in at index 0 so the native panel stays drawn above it.
        host.addView(webView, 0, FrameLayout.LayoutParams(-1, -1))
        nativePanel.bringToFront()
        sizeWindow()
        watchStartup(generation)
        // Loading is posted, so loadPageIfCurrent checks liveness, WebView identity and generation
        // again before loading.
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

    @Throws(JSONException::class)
    private fun thumbnail(requestId: String): String? {
        // A request id with no descriptor yields null.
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
                    // A direct video URI takes precedence over a copied file; with neither, there
                    // is no thumbnail.
                    val uri = directVideoUris[requestId]
                    if (uri != null) {
                        retriever.setDataSource(this, uri)
                    } else {
                        if (file == null) return null
                        retriever.setDataSource(file.path)
                    }
                    // The first sync frame is scaled to fit within 256x256.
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
                // A JPEG over 96 KiB at quality 65 yields no thumbnail rather than a truncated
                // one.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 65, bytes) || bytes.size() > 96 * 1024) return null
                "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            } finally {
                // The bitmap is recycled whether or not compression succeeded.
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
        // The page's pending request must name the same URL the store holds for this owner, or
        // verification throws.
        require(pending.getString("url") == expectedUrl)
        val configured = URL(expectedUrl)
        // Only a plain https URL with a host is accepted; credentials, a query or a fragment in
        // the stored URL make this throw.
        require(configured.protocol == "https" && configured.host.isNotEmpty() && configured.userInfo == null && configured.query == null && configured.ref == null)
        val expectedEndpoint = activity.serverOrigin(configured)
        // A cached success holds only while URL, endpoint, snapshot instance and revision all
        // match; any change forces a fresh request.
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
            // Redirects are not followed, so a redirect shows up as a non-200 status and fails the
            // check below.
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
        val deadline = GlimShareProofDeadline(connection)
        try {
            check(connection.responseCode == 200)
            // contentLengthLong is -1 when the length is unknown; the read loop then enforces the
            // same 4096-byte cap.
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
            // Only transport failures clear transportOrigin; a bad status, oversized body or
            // expired deadline leaves it set.
            activity.transportOrigin = null
            error = failure
        } catch (failure: Throwable) {
            error = failure
        }
        // Deadline, connection and ticket are released on success and failure alike, before any
        // error is rethrown.
        deadline.close()
        connection.disconnect()
        ticket.close()
        error?.let { throw it }
        activity.active()
        // The credential is read again after the network round trip; if the owner's identity or
        // URL changed meanwhile, the proof is rejected and not cached.
        val currentCredential = activity.store.owner(activity.owner)
        val stillCurrent = activity.identity(currentCredential) == activity.identity(credential) &&
            currentCredential.getString("url") == expectedUrl &&
            activity.serverOrigin(URL(currentCredential.getString("url"))).toExternalForm() == expectedEndpoint.toExternalForm() &&
            GlimShareOrdinaryRecovery.acceptsProof(body, activity.owner)
        activity.active()
        if (stillCurrent) verified.element = cacheKey
        return stillCurrent
    }
}

private fun loadPageIfCurrent(
    activity: GlimShareActivity,
    webView: WebView,
    generation: Int,
    html: String,
) {
    if (activity.alive && activity.web === webView && activity.windowState.accepts(generation)) {
        webView.requestLayout()
        // The .invalid host never resolves, so the base URL gives the page an origin without a
        // reachable server.
        webView.loadDataWithBaseURL(
            "https://glim-share.invalid/",
            html,
            "text/html",
            "UTF-8",
            null,
        )
    }
}

private fun thumbnailHeaderListener(
    decoder: ImageDecoder,
    info: ImageDecoder.ImageInfo,
    @Suppress("UNUSED_PARAMETER") source: ImageDecoder.Source,
) {
    // The longer side is fit to 256 and smaller images are never enlarged: 4000x3000 gives scale
    // 0.064 and 256x192, while 100x50 stays 100x50.
    val largest = max(info.size.width, info.size.height).toDouble()
    val scale = min(1.0, 256.0 / largest)
    decoder.setTargetSize(
        max(1, (info.size.width * scale).toInt()),
        max(1, (info.size.height * scale).toInt()),
    )
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
}
