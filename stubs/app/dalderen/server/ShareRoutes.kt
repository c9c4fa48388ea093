/* Stand-in for the app's server as the share window calls it (its identity is served by EventsRoutes): the media
 * policy, the sealed file parts a share uploads (one JSON part, or a GLMP binary batch) for peers and groups, and the
 * secure-messaging v3 routes that take requests (rooms listed, posts accepted). */
package app.dalderen.server

import java.io.DataInputStream
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

private val parts = WeakHashMap<GlimServer, MutableMap<String, JSONObject>>()

/** The file parts uploaded, under "<wire id>/<index>": {nonce, ciphertext} in hex (and groupId for a group). */
val GlimServer.shareParts: MutableMap<String, JSONObject>
  get() = synchronized(parts) { parts.getOrPut(this) { ConcurrentHashMap() } }

fun GlimServer.shareRoutes() {
  fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())
  fun authorized(request: RecordedRequest) =
    request.getHeader("Authorization")?.startsWith("Bearer ") == true && request.getHeader("X-Svoi-Client") == "android"
  fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
  fun guarded(handle: (RecordedRequest) -> MockResponse): (RecordedRequest) -> MockResponse =
    { request -> if (authorized(request)) handle(request) else MockResponse().setResponseCode(401) }

  route("GET", "/api/media/policy", guarded { json(JSONObject().put("version", 1).put("revision", 1).put("photo", "standard").put("video", "720p")) })
  for (prefix in listOf("/api/files", "/api/groups/history/files")) {
    route("POST", "$prefix/part", guarded { request ->
      val part = JSONObject(request.body.readUtf8())
      val index = part.getInt("part")
      shareParts["${part.getString("id")}/$index"] = JSONObject().put("nonce", part.getString("nonce"))
          .put("ciphertext", part.getString("ciphertext")).put("groupId", part.opt("groupId"))
      json(JSONObject().put("ok", true).put("uploaded", JSONArray().put(index)))
    })
    // "GLMP", 1, 0, count, 0, the 16-byte id, then per part: u32 index, 24-byte nonce, u32 length, ciphertext.
    route("POST", "$prefix/parts", guarded { request ->
      val input = DataInputStream(request.body.inputStream())
      val head = ByteArray(8).also(input::readFully)
      if (String(head, 0, 4) != "GLMP" || head[4].toInt() != 1) return@guarded MockResponse().setResponseCode(400)
      val id = hex(ByteArray(16).also(input::readFully))
      val uploaded = JSONArray()
      repeat(head[6].toInt()) {
        val index = input.readInt()
        val nonce = ByteArray(24).also(input::readFully)
        val ciphertext = ByteArray(input.readInt()).also(input::readFully)
        shareParts["$id/$index"] = JSONObject().put("nonce", hex(nonce)).put("ciphertext", hex(ciphertext))
            .put("groupId", request.requestUrl?.queryParameter("groupId"))
        uploaded.put(index)
      }
      json(JSONObject().put("ok", true).put("uploaded", uploaded))
    })
  }
  route("GET", "/api/secure-messaging/v3/rooms", guarded { json(JSONObject().put("rooms", JSONArray())) })
  route("POST", "/api/secure-messaging/v3/(append|ack|create|files/start|files/part|files/commit)", guarded { json(JSONObject().put("ok", true)) })
}
