/*
 * Decides whether requests go directly to one of two fixed origins, supplies the server-id header
 * for such requests, and checks that the server at API_ORIGIN reports the expected id. verify
 * fetches /api/server/info without following redirects, reads at most MAX_IDENTITY_BYTES and hands
 * the bytes to accepts. Failures in verify surface as exceptions, while accepts only answers true
 * or false.
 */
package app.dalderen.androidruntime

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

object GlimServiceEndpointPolicy {
    // The app's API origin; the system property "glim.apiOrigin" points it at another server (the start command's
    // server stand-in).
    val API_ORIGIN: String
        get() = System.getProperty("glim.apiOrigin") ?: "https://api.service.example"
    /**
     * Caps the identity document at 16 * 1024 = 16384 bytes, both in accepts and while verify
     * streams the body.
     */
    const val MAX_IDENTITY_BYTES = 16 * 1024
    private val logicalOrigins = setOf(
        "https://203.0.113.10",
        "https://service.example",
    )
    /**
     * Matches only lowercase version-4 style UUIDs: the third group must start with 4 and the
     * fourth with 8, 9, a or b, so uppercase hex fails.
     */
    private val uuid =
        Regex("^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$")
    /**
     * Default client for verify; with redirects off, a 3xx response reaches the status check and
     * fails instead of being followed.
     */
    private val publicClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .followRedirects(false)
        .build()

    // The identity document must name the expected server and, when it describes a deployment, a known origin.
    fun accepts(raw: ByteArray, serverId: String): Boolean {
        // Malformed JSON or any other exception becomes false; the early returns leave accepts
        // directly.
        return runCatching {
            if (!uuid.matches(serverId) || raw.size > MAX_IDENTITY_BYTES) return false
            val text = JSONObject(String(raw, Charsets.UTF_8))
            val version = text.opt("version")
            // version must be numeric and equal 1, so 1 and 1.0 pass but the string "1" does not;
            // serverId must match the argument exactly.
            if (version !is Number || version.toDouble() != 1.0 || text.opt("serverId") != serverId) {
                return false
            }
            // A missing or JSON-null deployment is accepted, but one that is present and not an
            // object is rejected.
            if (!text.has("deployment") || text.isNull("deployment")) return true
            val deployment = text.optJSONObject("deployment") ?: return false
            // publicOrigin is compared as is, so a trailing slash fails here although usesDirect
            // strips one.
            deployment.optString("publicOrigin") in logicalOrigins
        }.getOrDefault(false)
    }

    fun headers(
        origin: String,
        enabled: Boolean = true,
        serverId: String = "52eca449-bb40-43a8-8af2-f2d64ba4df99"
    ): Map<String, String> = when {
        // When direct access does not apply, no header is returned and serverId is never
        // validated.
        !usesDirect(origin, enabled) -> emptyMap()
        !uuid.matches(serverId) -> throw IllegalArgumentException(
            "service-identity-configuration"
        )
        else -> mapOf("X-Glim-Server-Id" to serverId)
    }

    fun usesDirect(origin: String, enabled: Boolean = true): Boolean {
        val logicalOrigin = origin.removeSuffix("/")
        return enabled && logicalOrigin in logicalOrigins
    }

    fun verify(
        serverId: String = "52eca449-bb40-43a8-8af2-f2d64ba4df99",
        client: OkHttpClient = publicClient,
        register: ((Call) -> AutoCloseable)? = null
    ) {
        if (!uuid.matches(serverId)) throw IllegalArgumentException(
            "service-identity-configuration"
        )
        val call = client.newCall(
            Request.Builder()
                .url("$API_ORIGIN/api/server/info")
                .get()
                .build()
        )
        // register gets the call before it runs; what it returns is closed in the finally block
        // after cancel, whether verification succeeds or throws.
        val isolation = register?.invoke(call)
        try {
            call.execute().use { response ->
                check(response.code == 200 && !response.isRedirect) {
                    "service-identity-response"
                }
                val body = requireNotNull(response.body)
                // contentLength is -1 when unknown, which passes this check; the read loop below
                // then enforces the same limit.
                check(body.contentLength() <= MAX_IDENTITY_BYTES) {
                    "service-identity-size"
                }
                val bytes = body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(2048)
                    while (true) {
                        val size = input.read(buffer)
                        if (size < 0) break
                        // Fails before writing once the total would exceed the cap, e.g. 16000
                        // bytes held plus a 2048-byte read gives 18048 > 16384.
                        check(output.size() + size <= MAX_IDENTITY_BYTES) {
                            "service-identity-size"
                        }
                        output.write(buffer, 0, size)
                    }
                    output.toByteArray()
                }
                check(accepts(bytes, serverId)) { "service-identity-mismatch" }
            }
        } finally {
            call.cancel()
            isolation?.close()
        }
    }
}
