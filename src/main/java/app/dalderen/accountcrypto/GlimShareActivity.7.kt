package app.dalderen.accountcrypto

import app.dalderen.securemessaging.GlimSecureShareGateway
import android.app.Activity
import android.os.StatFs
import android.system.Os
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GlimShareActivity : Activity() {
    private lateinit var staging: File
    internal var web: WebView? = null
    private var owner: String = ""
    internal val windowState = GlimShareWindowState()
    @Volatile
    private var connection: HttpURLConnection? = null
    @Volatile
    internal var alive = false
    @Volatile
    private var transportOrigin: URL? = null

    // Reads the bundled media compression profiles; the asset may not exceed 64 KiB.
    private fun loadMediaCompressionProfiles(): JSONObject =
        assets.open("glim-share/media-compression-profiles-v1.json").use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The cap is checked before writing, so an oversized asset fails without buffering
                // past 64 KiB.
                check(output.size() + count <= 65536)
                output.write(buffer, 0, count)
            }
            JSONObject(output.toString("UTF-8"))
        }

    internal fun reply(value: WebView, accepted: Int, requestId: Int, result: Any?, error: String?) {
        // Always three slots, request id, result, error, with JSON null standing in for absent
        // values.
        val envelope = JSONArray().put(requestId).put(result ?: JSONObject.NULL).put(error ?: JSONObject.NULL)
        val script = "window.__glimShareReply.apply(null,$envelope)"
        // Runs on the UI thread and drops the reply if the activity stopped, the WebView was
        // replaced, or the window no longer accepts this token.
        runOnUiThread { if (alive && web == value && windowState.accepts(accepted)) value.evaluateJavascript(script, null) }
    }

    private fun request(
        operation: JSONObject,
        session: JSONObject,
        gateway: () -> GlimSecureShareGateway,
        binaryBody: ByteArray? = null
    ): Any {
        val path = operation.getString("path")
        // The video policy request carries neither data nor target, so it is sent without a body.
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
        // Only body-less reads of blocks, removals and groups are staged; their failures surface
        // as GlimShareAudienceFailure.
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
        // v3 requests are authorized by the gateway, whose result later filters the returned
        // rooms; other paths leave it null and rooms unfiltered.
        val owned = if (v3Path) {
            val sender = gateway()
            val target = operation.getJSONObject("target")
            sender.authorizeRequest(path, target, operationData)
        } else {
            // Binary bodies are accepted only on the two parts paths; everything else must be in
            // the legacy set.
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
                        // A capsule addressed to the owner is checked as a group, which requires
                        // groupId in the data.
                        if (recipient == owner) gateway().assertLegacyGroup(operationData.getString("groupId"))
                        else gateway().assertLegacyPeer(recipient)
                    }
                }
                if (path == "/api/files/part") {
                    // A part upload is checked against the target stored with its upload job.
                    legacyTarget(personalUploadJob(operationData.getString("id")).getJSONObject("target"), gateway())
                }
            }
            null
        }
        val endpoint = URL(session.getString("url"))
        // Only HTTPS endpoints without credentials, query or fragment are accepted.
        require(
            endpoint.protocol == "https" &&
                endpoint.userInfo == null &&
                endpoint.query == null &&
                endpoint.ref == null
        )
        active()
        val historyQuery = if (binaryBody != null && path == "/api/groups/history/files/parts") {
            "?groupId=${requireNotNull(operationData).getString("groupId")}"
        } else ""
        // The path is resolved against the server origin, so any path on the endpoint is replaced.
        val actualUrl = URL(serverOrigin(endpoint), "$path$historyQuery")
        val opened = actualUrl.openConnection() as HttpURLConnection
        val pinned = bindConnection(opened)
        return try {
            // With redirects off, a 3xx response fails the status check instead of being followed.
            opened.instanceFollowRedirects = false
            opened.connectTimeout = 15_000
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
            if (appBuild > 0L) opened.setRequestProperty("X-Glim-Build", appBuild.toString())
            if (audience) opened.setRequestProperty("X-Svoi-Instance", mediaV2Instance(session))
            // A request with data is a POST, using the binary body in place of the JSON when
            // present; otherwise a GET.
            if (operationData != null) {
                opened.requestMethod = "POST"
                opened.doOutput = true
                opened.outputStream.use { output ->
                    output.write(binaryBody ?: operationData.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = opened.responseCode
            if (path == "/api/video-file-policy" && status in setOf(404, 405)) throw ProtocolException(
                "Для отправки видео больше 20 МБ требуется обновление сервера Glim."
            )
            if (stagedOperation != null && status !in 200..299) {
                // Statuses outside 100..599 are reported as a generic response failure.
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
            // Any other non-2xx status throws IllegalStateException.
            check(status in 200..299)
            val responseText = opened.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    active()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Responses are capped at 4,000,000 bytes; staged operations report it as a
                    // typed failure.
                    if (stagedOperation != null && output.size() + count > 4_000_000) {
                        throw GlimShareAudienceFailure(stagedOperation, "response")
                    }
                    require(output.size() + count <= 4_000_000)
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            }
            active()
            // When authorized, only rooms whose id matches are kept; a missing rooms array becomes
            // empty.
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
            if (stagedOperation != null) {
                throw GlimShareAudienceFailure(stagedOperation, "response")
            }
            throw error
        } catch (error: IOException) {
            transportOrigin = null
            val failureClass = if (error is SocketTimeoutException) "timeout" else "network"
            // Recover failures take precedence over staged ones; timeouts are classed apart from
            // other network errors.
            if (recover != null) throw GlimShareRecoverFailure(recover, failureClass)
            if (stagedOperation != null) {
                throw GlimShareAudienceFailure(stagedOperation, failureClass)
            }
            throw error
        } finally {
            // Disconnect and pin release happen on every outcome.
            opened.disconnect()
            pinned.close()
        }
    }

    // Grows the staging allocation in steps of at least 64 MiB, keeping 32 MiB of the volume free.
    private fun reserveStaging(file: RandomAccessFile, reserved: Long, needed: Long, maximum: Long): Long {
        require(reserved in 0L..maximum && needed in 1L..maximum)
        // A reservation is never shrunk; enough space already held returns unchanged.
        if (needed <= reserved) return reserved
        // Grows by at least 64 MiB beyond what is held, never past maximum. Example: reserved 0,
        // needed 10 MiB, maximum 1 GiB gives target 64 MiB; needed 100 MiB gives 100 MiB.
        val target = minOf(maximum, maxOf(needed, 67_108_864L + reserved))
        val growth = target - reserved
        // The free-space check covers the growth plus a 32 MiB margin, so a 64 MiB step needs 96
        // MiB available.
        require(StatFs(staging.absolutePath).availableBytes >= 33_554_432L + growth) {
            "Недостаточно свободного места для подготовки видео."
        }
        // Allocates only the new range, from the old reserved end for growth bytes.
        Os.posix_fallocate(file.fd, reserved, growth)
        return target
    }

}
