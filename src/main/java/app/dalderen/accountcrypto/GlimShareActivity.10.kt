package app.dalderen.accountcrypto

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.dalderen.securemessaging.GlimSecureShareGateway
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

class GlimShareActivity : Activity() {
    companion object

    @Volatile
    private var connection: HttpURLConnection? = null

    internal lateinit var host: FrameLayout

    @Volatile
    private var inputConnection: HttpURLConnection? = null

    internal lateinit var nativePanel: LinearLayout

    @Volatile
    private var serviceIdentityCall: Call? = null

    private var staging: File? = null

    private var startupTimeout: Runnable? = null

    private lateinit var store: GlimShareStore

    private var owner = ""

    internal val windowState = GlimShareWindowState()

    private val ui = Handler(Looper.getMainLooper())

    @Volatile
    internal var alive = false

    private val mediaV2Owner: Lazy<GlimMediaV2ShareBridge> = lazy { GlimMediaV2ShareBridge(this) }

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    internal val uploadWorker: ExecutorService = Executors.newSingleThreadExecutor()

    private val mediaV2UploadWorker: ExecutorService = Executors.newSingleThreadExecutor()

    private val mediaV2ControlWorker: ExecutorService = Executors.newSingleThreadExecutor()

    internal val uploadRuns = GlimShareUploadRun()

    private val inputWorker: ExecutorService = Executors.newSingleThreadExecutor()

    private val avatarWorker: ExecutorService = Executors.newSingleThreadExecutor()

    private val directVideoUris: MutableMap<String, Uri> = mutableMapOf()

    private val directVideoHandles: MutableMap<String, ParcelFileDescriptor> = mutableMapOf()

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
            // An index must be a whole, non-negative number that fits in an Int. 3.0 passes, 2.5
            // and -1 fail.
            require(
                index != null &&
                    index.toDouble() >= 0.0 &&
                    index.toDouble() <= Int.MAX_VALUE.toDouble() &&
                    index.toDouble() == index.toInt().toDouble(),
            )
            index.toInt()
        }
        // Repeated indices are rejected, so a batch never sends one part twice.
        require(indices.distinct().size == indices.size)
        val job = store.read(owner, jobId, "job.json")
            ?: error("UNKNOWN_SHARE_JOB")
        // Only an unfinished version-1 job of this owner, stored under the same id, may be
        // uploaded.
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
            // For a peer the wire id must equal the job id, and the recipient must be a 64-hex id
            // other than the sender.
            require(
                wireId == jobId &&
                    targetId != owner &&
                    "[a-f0-9]{64}".toRegex().matches(targetId),
            )
        }
        val file = job.getJSONObject("file")
        val fileParts = GlimShareStore.fileParts(file)
        require(indices.all { it in 0 until fileParts })
        // A group seals with the job's own key, a peer with the context secret. Either must be 64
        // hex characters.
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
                // 349528 is the Base64 length of one full 262144-byte part (87382 groups of 4), so
                // an oversized source is rejected before decoding.
                require(
                    base64.length <= 349528 &&
                        base64.matches(Regex("[A-Za-z0-9+/]*={0,2}")),
                )
                val bytes = Base64.decode(base64, Base64.NO_WRAP)
                try {
                    // Each part covers 262144 bytes and the last one holds the remainder. For a
                    // 600000-byte file, part 2 expects 600000 - 524288 = 75712 bytes.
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
                    // The decoded bytes serve only the size check and are wiped even when it
                    // fails. Only the Base64 text travels onward.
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
                // Checked again before storing, so no sealed part is written once active()
                // rejects.
                active()
                store.writePart(owner, jobId, wireFile, sealed, ::active)
                sealed
            }
            // Reused and freshly sealed parts must both hold exactly a nonce and a ciphertext.
            require(
                encrypted.keys().asSequence().toSet() ==
                    setOf("nonce", "ciphertext"),
            )
            // The part is copied through its text form, so adding "part" leaves the stored object
            // untouched.
            uploaded.put(JSONObject(encrypted.toString()).put("part", index))
        }
        // The binary body is built every time but is sent only for a binary batch.
        val binaryBody = GlimSharePartBinary.encode(wireId, uploaded)
        val data = if (binary) {
            JSONObject()
                .put("id", wireId)
                .put("parts", uploaded)
        } else {
            // A JSON batch has exactly one part, so that part object itself becomes the body.
            uploaded.getJSONObject(0).put("id", wireId)
        }
        if (group) {
            data.put("groupId", targetId)
        }
        // A group binary batch goes to "/api/groups/history/files/parts", a peer JSON batch to
        // "/api/files/part".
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

    internal fun validateUploadAcknowledgment(response: Any?, indices: JSONArray) {
        require(response is JSONObject && response.opt("ok") == true)
        val uploaded = response.getJSONArray("uploaded")
        // The server must acknowledge the same indices in the same order. A count mismatch fails.
        require(uploaded.length() == indices.length())
        for (i in 0 until indices.length()) {
            val part = uploaded.get(i)
            // A value parsed as a Long or Double does not count as an Int and fails here.
            require(part is Int && part == indices.getInt(i))
        }
    }

    private fun watchStartup(page: Int) {
        // Clears any earlier timer so only one startup timeout is pending.
        stopStartupWatchdog()
        // Fails the window if it has not become ready within the startup grace period.
        val timeout = Runnable {
            // A timeout from an older window generation, or one that fires after readiness, does
            // nothing.
            if (alive && windowState.accepts(page) && !windowState.ready) {
                failWindow(page)
            }
        }
        startupTimeout = timeout
        ui.postDelayed(timeout, 8000L)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK for request 71 closes the share.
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
        // A random directory per instance keeps staging separate. It is deleted in onDestroy.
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

    public override fun onDestroy() {
        // Cleared first so callbacks still in flight see the activity as gone.
        alive = false
        windowState.close()
        stopStartupWatchdog()
        uploadRuns.close()
        connection?.disconnect()
        inputConnection?.disconnect()
        serviceIdentityCall?.cancel()
        mediaPreparer.close()
        // Closes the bridge only if it was created, rather than creating it just to close it.
        if (mediaV2Owner.isInitialized()) {
            mediaV2.close()
        }
        for (descriptor in directVideoHandles.values) {
            runCatching { descriptor.close() }
        }
        directVideoHandles.clear()
        directVideoUris.clear()
        worker.shutdownNow()
        // shutdown() lets already queued upload tasks finish. The other workers are interrupted.
        uploadWorker.shutdown()
        mediaV2UploadWorker.shutdownNow()
        mediaV2ControlWorker.shutdownNow()
        inputWorker.shutdownNow()
        avatarWorker.shutdownNow()
        disposeWeb()
        staging?.deleteRecursively()
        super.onDestroy()
    }
}
