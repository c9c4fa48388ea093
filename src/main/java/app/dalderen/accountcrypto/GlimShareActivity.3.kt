package app.dalderen.accountcrypto

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.dalderen.media.GlimMediaV2ShareBridge
import app.dalderen.media.GlimSharedMediaPreparer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class GlimShareActivity : Activity() {
    @Volatile
    private var inputConnection: HttpURLConnection? = null
    @Volatile
    private var connection: HttpURLConnection? = null
    private var owner = ""
    private lateinit var store: GlimShareStore
    lateinit var nativePanel: LinearLayout
    private var inputPrepared = false
    private val preparedIds = mutableSetOf<String>()
    private var preparationSettings: JSONObject? = null

    private val mediaPreparer by lazy { GlimSharedMediaPreparer(applicationContext) }

    private fun loadShareMediaPolicy(): JSONObject {
        active()
        val account = store.owner(owner)
        val base = URL(account.getString("url"))
        // The token goes only to a plain https base with no user info, query or fragment; the
        // policy path replaces any path on the base.
        require(base.protocol == "https" && base.userInfo == null && base.query == null && base.ref == null) { "Failed requirement." }
        val policyUrl = URL(serverOrigin(base), "/api/media/policy")
        active()
        val connection: HttpURLConnection = policyUrl.openConnection() as HttpURLConnection
        // Published so another thread can disconnect it; cleared in finally only if no newer
        // request has replaced it.
        inputConnection = connection
        // Redirects are not followed, so a 3xx fails the 200 check below and the bearer token is
        // never sent on to another host.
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
            // The final URL must equal the requested one exactly, which also rejects any redirect
            // the connection followed.
            check(connection.responseCode == 200 && connection.url.toExternalForm() == policyUrl.toExternalForm()) { "Check failed." }
            val mediaType = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
            // An unknown length reports -1 and passes here, so the read loop enforces the same
            // 4,096-byte cap.
            check(mediaType == "application/json" && connection.contentLengthLong <= 4_096L) { "Check failed." }
            val body = connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(1_024)
                while (true) {
                    // Checked before every chunk so a closed share stops a slow body mid-read.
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

    private val mediaV2Owner by lazy { GlimMediaV2ShareBridge(applicationContext) }

    private fun mediaV2Instance(instance: JSONObject): String {
        val value = instance.getString("instance")
        // Exactly 32 lowercase hex characters, not all zeros.
        require(Regex("[a-f0-9]{32}").matches(value) && value.any { character -> character != '0' }) { "Failed requirement." }
        return value
    }

    private fun mediaV2ProducerOptions(input: JSONObject, options: JSONObject): Map<String, Any> {
        // Only inputs whose id was prepared earlier may get producer options.
        check(inputPrepared && preparedIds.contains(input.getString("id"))) { "Check failed." }
        // Options must hold exactly "hd" and "v", with v the integer 2 and hd a boolean.
        require(
            options.keys().asSequence().sorted().toList() == listOf("hd", "v") &&
                options.opt("v") is Int &&
                options.getInt("v") == 2 &&
                options.opt("hd") is Boolean
        ) { "Failed requirement." }
        val hdRequested = options.getBoolean("hd")
        // A missing "hd" on the input reads as false, so hd=true options need hd=true on the
        // input.
        require(hdRequested == input.optBoolean("hd")) { "Failed requirement." }
        val signedPolicy =
            preparationSettings ?: loadShareMediaPolicy().also { policy -> preparationSettings = policy }
        // Parsing a copy keeps the put below from altering the cached policy.
        val policy = JSONObject(signedPolicy.toString())
        val videoProfile = policy.getString("video")
        // HD requests and the "original" setting are both prepared with the 1080p profile.
        val profile = if (hdRequested || videoProfile == "original") "1080p" else videoProfile
        require(profile in setOf("480p", "720p", "1080p")) { "Failed requirement." }
        policy.put("video", profile)
        val profiles = assets.open("glim-share/media-compression-profiles-v1.json").use { stream ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4_096)
            while (true) {
                val read = stream.read(chunk)
                if (read < 0) break
                // The bundled profile file may be at most 64 KiB.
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
        // The selected profile must be 24 fps with no duration limit.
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

    private fun panel(caption: String, shouldRetry: Boolean) {
        // The panel is rebuilt from scratch on each call.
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
}
