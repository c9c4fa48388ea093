package app.dalderen.accountcrypto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import android.system.OsConstants
import app.dalderen.securemessaging.GlimSecureShareGateway
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import okhttp3.Call
import org.json.JSONObject

class GlimShareActivity : Activity() {
    private val windowState = GlimShareWindowState()
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(null, task, "glim-share-index", 1024 * 1024)
    }
    private lateinit var uploadRuns: GlimShareUploadRun
    private lateinit var uploadLease: ThreadLocal<GlimShareUploadRun.Lease>
    private lateinit var directVideoUris: MutableMap<String, Uri>

    private lateinit var directVideoHandles: MutableMap<String, ParcelFileDescriptor>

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
            // Size is the smaller of the provider's reported size and the descriptor's statSize,
            // ignoring values of zero or less. For example, 5000 and 4800 give 4800, and -1 and
            // 4800 give 4800. If neither is positive, the input is not retained.
            val bytes = listOf(queried, descriptor.statSize).filter { it > 0L }.minOrNull() ?: return null
            if (bytes !in 1..maximum) return null
            var seekable = false
            try {
                // Seeking to the current offset and back leaves the position unchanged. On a pipe
                // or socket it throws, so seekable stays false.
                val offset = Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_CUR)
                Os.lseek(descriptor.fileDescriptor, offset, OsConstants.SEEK_SET)
                seekable = true
            } catch (_: Throwable) {
                // Not seekable; the input is not served directly.
            }
            // An existing persisted read grant is reused. Otherwise one is taken and the list is
            // checked again. Any failure, such as a SecurityException, counts as not persisted.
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
            // Both maps now own the open descriptor. Setting retained keeps the finally block from
            // closing it.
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
            // Closes the descriptor on every early return and on any exception.
            if (!retained) descriptor.close()
        }
    }

    private fun retryStartup() {
        if (!alive || !windowState.mayRetry() || inputFailed) return
        // The previous attempt's watchdog, connection, upload run and web content are torn down
        // before a new attempt starts.
        stopStartupWatchdog()
        connection?.disconnect()
        uploadRuns.cancelCurrent()
        disposeWeb()
        if (owner.isEmpty()) {
            bootstrap()
            return
        }
        // Each attempt gets an index. Callbacks from an older attempt are dropped by
        // accepts(index).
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

    @Volatile
    private var serviceIdentityCall: Call? = null

    @Volatile
    private var inputFailed = false
    private var owner = ""

    @Volatile
    private var transportOrigin: URL? = null

    @Volatile
    private var alive = false

    @Volatile
    private var connection: HttpURLConnection? = null

    @Volatile
    private var inputStarted = false

    private fun serverOrigin(base: URL): URL {
        if (GlimServiceEndpointPolicy.usesDirect(base.toExternalForm())) {
            // A cached origin is reused only when it is exactly this host.
            transportOrigin?.takeIf { pinned -> pinned.toExternalForm() == "https://api.share-gateway.example" }?.let {
                return serverOriginPinned(it)
            }
            GlimServiceEndpointPolicy.verify { call ->
                serviceIdentityCall = call
                val binding = uploadLease.get()?.bind { call.cancel() }
                AutoCloseable {
                    binding?.close()
                    // Clears the field only if no newer call has replaced it.
                    if (serviceIdentityCall === call) {
                        serviceIdentityCall = null
                    }
                }
            }
            active()
            uploadLease.get()?.check()
            return serverOriginPinned(URL("https://api.share-gateway.example")).also { transportOrigin = it }
        }
        // Only this base, with or without the trailing slash, is resolved by probing. Any other
        // base is pinned as given.
        if (base.toString() !in listOf("https://203.0.113.40", "https://203.0.113.40/")) {
            return serverOriginPinned(base)
        }
        transportOrigin?.let { return serverOriginPinned(it) }
        // Each candidate origin is accepted only if its health endpoint answers ok with version 1.
        val resolved = GlimSharedLinks.serverOrigin(base.toString()) { origin ->
            val probe = URL(origin + "/health").openConnection() as HttpURLConnection
            val binding = bindConnection(probe)
            // Redirects are not followed, so a 3xx answer fails the 200 check.
            probe.instanceFollowRedirects = false
            probe.connectTimeout = 1500
            probe.readTimeout = 1500
            try {
                probe.responseCode == 200 && probe.inputStream.use { input ->
                    val buffer = ByteArray(1024)
                    // Only one read of at most 1024 bytes is parsed. A body split across reads
                    // fails JSON parsing and counts as false.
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

    private fun serverOriginPinned(url: URL): URL {
        uploadLease.get()?.acceptOrigin(url.toExternalForm())
        return url
    }

    private fun shareGateway(operationContext: JSONObject): GlimSecureShareGateway {
        var confirmedId: String? = null
        return GlimSecureShareGateway(this, owner) { reply: JSONObject ->
            active()
            // The expected id is read once and cached. If it is empty, every reply is rejected.
            val expected = confirmedId
                ?: operationContext.optJSONObject("identity")
                    ?.optString("id")
                    .orEmpty()
                    .also { confirmedId = it }
            expected.isNotEmpty() && reply.optString("id") == expected
        }
    }

}
