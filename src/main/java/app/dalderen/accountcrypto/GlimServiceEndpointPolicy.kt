/*
 * Decides whether an origin gets the server id header, and checks the API server's identity.
 * usesDirect matches the origin, without a trailing slash, against the two known origins. headers
 * then adds the id header only for those. verify fetches the server info with four-second timeouts
 * and no redirects, caps the body at MAX_IDENTITY_BYTES, and passes it to accepts, which checks
 * version, serverId and deployment origin.
 */
package app.dalderen.accountcrypto

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

object GlimServiceEndpointPolicy {
  const val API_ORIGIN = "https://api.endpoint.example"
  const val MAX_IDENTITY_BYTES = 16384
  private const val STABLE = "https://endpoint.example"
  private const val DIRECT = "https://203.0.113.40"
  private val logicalOrigins = setOf(STABLE, DIRECT)
  private val uuid = Regex("^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$")
  /**
   * With redirects off, a 3xx reply reaches the status check in verify and fails instead of being
   * followed.
   */
  private val publicClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(4, TimeUnit.SECONDS)
    .readTimeout(4, TimeUnit.SECONDS)
    .writeTimeout(4, TimeUnit.SECONDS)
    .followSslRedirects(false)
    .followRedirects(false)
    .build()

  fun usesDirect(origin: String, enabled: Boolean = GlimServiceEndpointBuildConfig.enabled): Boolean =
    enabled && origin.removeSuffix("/") in logicalOrigins

  fun headers(
    origin: String,
    enabled: Boolean = GlimServiceEndpointBuildConfig.enabled,
    serverId: String = GlimServiceEndpointBuildConfig.expectedServerId,
  ): Map<String, String> {
    if (!usesDirect(origin, enabled)) return emptyMap()
    // The id is validated only when the header will really be sent.
    require(uuid.matches(serverId)) { "service-identity-configuration" }
    return mapOf("X-Glim-Server-Id" to serverId)
  }

  // Checks a server info document against the expected server id and known origins.
  fun accepts(raw: ByteArray, serverId: String): Boolean = runCatching {
    if (!uuid.matches(serverId)) return false
    if (raw.size > MAX_IDENTITY_BYTES) return false
    val json = JSONObject(String(raw, Charsets.UTF_8))
    // Both 1 and 1.0 pass, while the string "1" or a missing version fails.
    if ((json.opt("version") as? Number)?.toDouble() != 1.0) return false
    if (json.opt("serverId") != serverId) return false
    // A missing or null deployment is accepted. A non-object value fails, and a missing
    // publicOrigin reads as an empty string, which is not a known origin.
    if (!json.has("deployment") || json.isNull("deployment")) return true
    val deployment = json.optJSONObject("deployment") ?: return false
    deployment.optString("publicOrigin") in logicalOrigins
  }.getOrDefault(false)

  // Fetches the server info and fails unless it reports the expected identity.
  fun verify(
    serverId: String = GlimServiceEndpointBuildConfig.expectedServerId,
    client: OkHttpClient = publicClient,
    registerCall: ((Call) -> AutoCloseable)? = null,
  ) {
    require(uuid.matches(serverId)) { "service-identity-configuration" }
    val request = Request.Builder()
      .url("$API_ORIGIN/api/server/info")
      .method("GET", null)
      .build()
    val call = client.newCall(request)
    // Gives the caller a handle that can cancel the call; it is closed in the finally block.
    val guard = registerCall?.invoke(call)
    try {
      call.execute().use { response ->
        check(response.code == 200 && !response.isRedirect) { "service-identity-response" }
        val body = requireNotNull(response.body)
        // An unknown length is reported as -1 and passes, so the read loop enforces the cap. For
        // example, 16000 bytes read followed by a 2048-byte chunk gives 18048, which is over 16384
        // and fails.
        check(body.contentLength() <= MAX_IDENTITY_BYTES) { "service-identity-size" }
        val bytes = body.byteStream().use { stream ->
          val out = ByteArrayOutputStream()
          val chunk = ByteArray(2048)
          while (true) {
            val read = stream.read(chunk)
            if (read < 0) break
            if (out.size() + read > MAX_IDENTITY_BYTES) error("service-identity-size")
            out.write(chunk, 0, read)
          }
          out.toByteArray()
        }
        check(accepts(bytes, serverId)) { "service-identity-mismatch" }
      }
    } finally {
      // Runs on every path, including a failed check or a timeout.
      call.cancel()
      guard?.close()
    }
  }
}
