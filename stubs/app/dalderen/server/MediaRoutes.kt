/* Stand-in for the app's media server (media v2 segments): stores the sealed segments a client uploads, per transfer
 * and index, and serves them back as a batch or as a download stream, in the framing GlimMediaV2WireTransport writes
 * and reads (its frame magic is the one value both sides use). */
package app.dalderen.server

import app.dalderen.media.GlimMediaV2WireTransport
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

fun GlimServer.mediaRoutes() {
  // transfer id (hex) -> index -> 24-byte nonce followed by the ciphertext
  val transfers = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()
  val prefixes = listOf("/api/media-v2", "/api/secure-messaging/v3/media-v2")

  fun authorized(request: RecordedRequest) =
    request.getHeader("Authorization")?.matches(Regex("Bearer [a-f0-9]{64}")) == true &&
      request.getHeader("X-Svoi-Client") == "android" && request.getHeader("X-Svoi-Instance") != null

  fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  fun frame(transferId: String, indices: List<Int>): ByteArray? {
    val stored = transfers[transferId] ?: return null
    val out = ByteArrayOutputStream()
    DataOutputStream(out).run {
      write(GlimMediaV2WireTransport.frameMagic(indices.size))
      write(ByteArray(16) { transferId.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
      for (index in indices) {
        val segment = stored[index] ?: return null
        writeInt(index)
        write(segment, 0, 24)
        writeInt(segment.size - 24)
        write(segment, 24, segment.size - 24)
      }
    }
    return out.toByteArray()
  }

  fun answer(type: String, body: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body))

  for (prefix in prefixes) {
    route("POST", "$prefix/segments") { request ->
      if (!authorized(request) || request.getHeader("Content-Type") != GlimMediaV2WireTransport.CONTENT_TYPE) {
        return@route MockResponse().setResponseCode(401)
      }
      val input = DataInputStream(request.body.inputStream())
      val magic = ByteArray(8).also(input::readFully)
      if (!magic.contentEquals(GlimMediaV2WireTransport.frameMagic(magic[6].toInt()))) return@route MockResponse().setResponseCode(400)
      val transferId = hex(ByteArray(16).also(input::readFully))
      val stored = transfers.getOrPut(transferId) { ConcurrentHashMap() }
      val indices = (0 until magic[6].toInt()).map {
        val index = input.readInt()
        val nonce = ByteArray(24).also(input::readFully)
        val ciphertext = ByteArray(input.readInt()).also(input::readFully)
        stored[index] = nonce + ciphertext
        index
      }
      answer("application/json", """{"transferId":"$transferId","stored":$indices}""".toByteArray())
    }
    // One batch: ?transferId=<hex>&indices=0,1,2
    route("GET", "$prefix/segments") { request ->
      val url = request.requestUrl!!
      val transferId = url.queryParameter("transferId").orEmpty()
      val indices = url.queryParameter("indices").orEmpty().split(',').mapNotNull { it.toIntOrNull() }
      val body = frame(transferId, indices)
      if (!authorized(request) || body == null) MockResponse().setResponseCode(404)
      else answer(GlimMediaV2WireTransport.CONTENT_TYPE, body)
    }
    // A stream of frames of up to 8 segments from `from` to `end` (exclusive), each after its length; 0 ends it.
    route("GET", "$prefix/download") { request ->
      val url = request.requestUrl!!
      val transferId = url.queryParameter("transferId").orEmpty()
      val from = url.queryParameter("from")?.toIntOrNull() ?: 0
      val end = url.queryParameter("end")?.toIntOrNull() ?: 0
      val out = ByteArrayOutputStream()
      val data = DataOutputStream(out)
      for (start in from until end step GlimMediaV2WireTransport.MAX_BATCH_SEGMENTS) {
        val body = frame(transferId, (start until minOf(end, start + GlimMediaV2WireTransport.MAX_BATCH_SEGMENTS)).toList())
          ?: return@route MockResponse().setResponseCode(404)
        data.writeInt(body.size)
        data.write(body)
      }
      data.writeInt(0)
      if (!authorized(request)) MockResponse().setResponseCode(401)
      else answer(GlimMediaV2WireTransport.DOWNLOAD_CONTENT_TYPE, out.toByteArray())
    }
  }
}
