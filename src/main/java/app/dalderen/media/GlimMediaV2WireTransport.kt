/*
 * Moves encrypted media segments between local storage and an HTTP server as binary frames: magic
 * bytes, a transfer id, then an index, nonce, length and ciphertext for each segment. An upload
 * builds a frame from sealed references through the segment crypto and streams it as a
 * fixed-length POST, reporting stage timings. A download, either one frame per GET or a
 * length-prefixed stream read frame by frame, is written to a .partial file, checked, renamed to a
 * batch- file and registered under a random reference that callers consume and then acknowledge or
 * discard. Three concurrent maps hold connections, streaming downloads and batches, so that
 * cancel, closeDownload and close can tear them down.
 */
package app.dalderen.media

import android.system.Os
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The root is canonicalised, created if missing and given owner-only access. When traceUpload is
 * set, it receives one trace for each upload that passes its argument checks, whether the upload
 * succeeds or fails.
 */
class GlimMediaV2WireTransport(
  root: File,
  private val crypto: GlimMediaV2SegmentCrypto,
  private val traceUpload: ((GlimMediaV2UploadTrace) -> Unit)? = null,
  // Owner-only access: 0700 for directories, 0600 for files.
  private val privatePermissions: (File, Boolean) -> Unit = { file, directory -> Os.chmod(file.path, if (directory) 448 else 384) },
) : Closeable {
  companion object {
    const val CONTENT_TYPE = "application/vnd.glim.media-v2-segments-v1"
    const val DOWNLOAD_CONTENT_TYPE = "application/vnd.glim.media-v2-download-v1"
    /**
     * Byte cap on a whole frame, applied to upload bodies, downloaded frames and stored batch
     * files alike.
     */
    const val MAX_BODY_BYTES = 4 * 1024 * 1024
    /**
     * A frame carries its segment count in a single header byte; both upload and download reject
     * counts above this.
     */
    const val MAX_BATCH_SEGMENTS = 8
    /**
     * Frame header: 8 magic bytes plus the 16-byte transfer id decoded from its 32 hex digits.
     */
    private const val HEADER_BYTES = 24
    /**
     * Segment header: a 4-byte index, a 24-byte nonce and a 4-byte length, so the smallest frame
     * is 24 + 32 + 16 = 72 bytes, holding one 16-byte ciphertext.
     */
    private const val SEGMENT_HEADER_BYTES = 32
    private const val DOWNLOAD_ACTIVITY_INTERVAL_NS = 250_000_000L
    private val TRANSFER = Regex("[a-f0-9]{32}")
    /**
     * Used both for upload sealed references and for the batch tokens that token() builds.
     */
    private val REFERENCE = Regex("[a-f0-9]{64}")
    private val REQUEST = Regex("[A-Za-z0-9_-]{1,64}")
    /** The 8 bytes that open every segments frame; byte 6 carries the frame's segment count. */
    fun frameMagic(count: Int) = byteArrayOf(0x47, 0x4d, 0x56, 0x32, 0x53, 0x45, count.toByte(), 0x01)
    /**
     * Header names outside this set make checkedHeaders fail.
     */
    private val ALLOWED_HEADERS = setOf("Authorization", "X-Svoi-Client", "X-Glim-Version", "X-Glim-Build", "X-Svoi-Instance", "Content-Type", "Accept", "X-Glim-Server-Id")
  }

  // Selects the path rule, the header rule and the method: UPLOAD posts a frame, BATCH GETs one
  // frame, and DOWNLOAD GETs a length-prefixed frame stream.
  enum class RequestKind { UPLOAD, BATCH, DOWNLOAD }

  // A stored, validated frame: its transfer, the indices it must hold in order, its byte size and
  // its batch- file.
  data class Batch(val transferId: String, val indices: List<Int>, val wireBytes: Long, val file: File)

  // One streaming download, opened by openDownload and advanced by nextDownload; cursor is the
  // next expected segment index and end is the exclusive bound.
  class Download(
    val connection: HttpURLConnection,
    val input: DataInputStream,
    val transferId: String,
    var cursor: Int,
    val end: Int,
    var headersMs: Double,
  ) {
    /**
     * Reference of the last batch handed out; nextDownload will not read further while that batch
     * is still stored.
     */
    var lastBatch: String? = null
    /**
     * Set while a nextDownload call runs, so that a concurrent call on the same download fails
     * instead of interleaving reads.
     */
    val reading = AtomicBoolean(false)
    /**
     * Flips once, so finishDownload disconnects and closes a single time.
     */
    val closed = AtomicBoolean(false)
  }

  // Reports read activity, at most once per DOWNLOAD_ACTIVITY_INTERVAL_NS.
  class DownloadActivityInput(
    input: InputStream,
    private val onActivity: () -> Unit,
  ) : FilterInputStream(input) {
    /**
     * Null until the first counted read, so the first bytes always trigger a callback.
     */
    private var last: Long? = null

    private fun received() {
      val now = System.nanoTime()
      val previous = last
      // Example: a read 100 ms after the last report is skipped, while one 300 ms after it fires
      // and resets the clock.
      if (previous != null && now - previous < DOWNLOAD_ACTIVITY_INTERVAL_NS) return
      last = now
      // A callback that throws is swallowed, so it cannot break the read.
      runCatching { onActivity() }
    }

    override fun read(): Int {
      val value = super.read()
      if (value >= 0) received()
      return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      val count = super.read(buffer, offset, length)
      if (count > 0) received()
      return count
    }
  }

  // Canonicalising first makes the parentFile comparison in child() exact.
  private val directory = root.canonicalFile.also { value ->
    if (!value.exists() && !value.mkdirs()) throw IOException("media-v2-wire-root")
    if (!value.isDirectory) throw IOException("media-v2-wire-root")
    privatePermissions(value, true)
    // The batches map starts empty, so any partial or batch files already in the directory have no
    // entry and are deleted.
    value.listFiles()?.filter { file -> file.name.endsWith(".partial") || file.name.contains("batch-") }?.forEach(File::delete)
  }
  private val batches = ConcurrentHashMap<String, Batch>()
  // Every open connection, for uploads, single fetches and streams alike, keyed by the caller's
  // request id.
  private val requests = ConcurrentHashMap<String, HttpURLConnection>()
  // Each streaming download also keeps its connection in requests under the same id.
  private val downloads = ConcurrentHashMap<String, Download>()

  // Checks caller headers against the allow-list and the per-kind rules, throws
  // IllegalArgumentException on any breach, and returns a copy.
  private fun checkedHeaders(raw: Map<String, String>, kind: RequestKind): Map<String, String> {
    require(raw.isNotEmpty()) { "media-v2-headers" }
    // Each value must be 1 to 512 characters with no CR or LF, so a value cannot split into extra
    // header lines.
    require(raw.keys.all(ALLOWED_HEADERS::contains) && raw.values.all { value -> value.isNotEmpty() && value.length <= 512 && !value.contains('\r') && !value.contains('\n') }) { "media-v2-headers" }
    val instance = raw["X-Svoi-Instance"]
    // Authorization must be Bearer followed by 64 lowercase hex digits, the client must be
    // android, and the instance must be 32 hex digits that are not all zero.
    require(instance != null && raw["Authorization"]?.matches(Regex("Bearer [a-f0-9]{64}")) == true && raw["X-Svoi-Client"] == "android" && instance.matches(Regex("[a-f0-9]{32}")) && instance.any { it != '0' }) { "media-v2-headers" }
    when (kind) {
      RequestKind.UPLOAD -> require(raw["Content-Type"] == CONTENT_TYPE && !raw.containsKey("Accept")) { "media-v2-headers" }
      RequestKind.BATCH -> require(raw["Accept"] == CONTENT_TYPE && !raw.containsKey("Content-Type")) { "media-v2-headers" }
      RequestKind.DOWNLOAD -> require(raw["Accept"] == DOWNLOAD_CONTENT_TYPE && !raw.containsKey("Content-Type")) { "media-v2-headers" }
    }
    // The server id is optional: a missing one yields null, which passes the != false test, while
    // a present one must follow the lowercase UUID version-4 layout.
    require(raw["X-Glim-Server-Id"]?.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) != false) { "media-v2-headers" }
    return raw.toMap()
  }

  // Builds the URL from origin and path, checking both so that the request stays on the origin's
  // scheme, host and port.
  private fun checkedUrl(origin: String, path: String, kind: RequestKind): URL {
    val base = try { URI(origin) } catch (e: Exception) { throw IllegalArgumentException("media-v2-origin", e) }
    val loopback = base.scheme == "http" && (base.host == "127.0.0.1" || base.host == "localhost")
    require((base.scheme == "https" || loopback) && base.userInfo == null && base.query == null && base.fragment == null && (base.path.isNullOrEmpty() || base.path == "/") && base.host != null) { "media-v2-origin" }
    // Backslashes, fragments, doubled slashes and dot-dot sequences are rejected before the
    // per-kind prefix check; only the v3 upload path may carry a query.
    require(!path.contains('\\') && !path.contains('#') && !path.contains("//") && !path.contains("..") && when (kind) {
      RequestKind.UPLOAD -> path == "/api/media-v2/segments" || path.matches(Regex("/api/secure-messaging/v3/media-v2/segments(?:\\?.*)?"))
      RequestKind.BATCH -> path.startsWith("/api/") && path.contains("/media-v2/segments?")
      RequestKind.DOWNLOAD -> path.startsWith("/api/media-v2/download?") || path.startsWith("/api/secure-messaging/v3/media-v2/download?")
    }) { "media-v2-path" }
    // A trailing slash on the origin is dropped so it does not double the path's leading slash;
    // the final comparison confirms that concatenation kept the scheme, host and port.
    return URL(origin.removeSuffix("/") + path).also { url -> require(url.protocol == base.scheme && url.host == base.host && url.port == base.port && url.userInfo == null && url.ref == null) { "media-v2-url" } }
  }

  // Resolves a name inside the private directory and fails if canonicalisation places it anywhere
  // else, such as in a subdirectory.
  private fun child(name: String) = File(directory, name).canonicalFile.also { value -> if (value.parentFile != directory) throw IOException("media-v2-path") }

  // Joins the hex digits of two random UUIDs into 64 lowercase hex characters that match
  // REFERENCE, retrying up to 8 times while the value is already a batch key.
  private fun token(): String {
    repeat(8) {
      val value = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
      if (!batches.containsKey(value)) return value
    }
    throw IOException("media-v2-reference")
  }

  private fun validTransfer(value: String) = value.matches(TRANSFER) && value.any { it != '0' }

  // Returns a configured connection that is not yet connected; the caller must later remove it
  // from requests and disconnect it.
  private fun connection(requestId: String, origin: String, path: String, rawHeaders: Map<String, String>, kind: RequestKind): HttpURLConnection {
    val url = checkedUrl(origin, path, kind)
    val headers = checkedHeaders(rawHeaders, kind)
    return (url.openConnection() as? HttpURLConnection ?: throw IOException("media-v2-http")).also { value ->
      val upload = kind == RequestKind.UPLOAD
      // Redirects are not followed, so a 3xx reaches the status checks and fails them.
      value.instanceFollowRedirects = false
      value.connectTimeout = 30_000
      value.readTimeout = 120_000
      value.useCaches = false
      value.requestMethod = if (upload) "POST" else "GET"
      value.doInput = true
      value.doOutput = upload
      headers.forEach(value::setRequestProperty)
      // Registered so that cancel() and close() can disconnect it.
      if (requests.putIfAbsent(requestId, value) != null) {
        // With a duplicate id, the earlier connection stays registered and this call fails, so
        // each id maps to at most one live connection.
        value.disconnect()
        throw IOException("media-v2-request")
      }
    }
  }

  private fun hex(value: String) = ByteArray(value.length / 2) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
  // Big-endian 4-byte encoding, which matches DataInputStream.readInt on the reading side.
  private fun int(value: Int) = ByteBuffer.allocate(4).putInt(value).array()

  // Converts the nanosecond stage totals to milliseconds and hands one trace to the callback;
  // elapsed time counts from the queue time when one is given.
  private fun reportTrace(
    stages: MutableMap<String, Long>,
    started: Long,
    queuedAtNanos: Long?,
    bodyBytes: Long,
    entries: List<Triple<Int, String, Long>>,
    status: Int?,
    failureKind: String,
    failedStage: String?,
  ) {
    val body = stages["body"]
    // wire runs nested inside body, so write is body minus wire: a 10 ms body with 4 ms of wire
    // gives 6 ms of write.
    if (body != null) stages["write"] = body - (stages["wire"] ?: 0L)
    traceUpload?.invoke(
      GlimMediaV2UploadTrace(
        entries.map { entry -> entry.first }, bodyBytes, (System.nanoTime() - (queuedAtNanos ?: started)) / 1_000_000L,
        status, failureKind, failedStage, stages.mapValues { (_, value) -> value / 1_000_000L },
      )
    )
  }

  // Accepts any Number that is finite, whole and in range: 3.0 becomes 3, while 3.5, NaN or an
  // out-of-range value throws.
  private fun integer(value: Any?, minimum: Int, maximum: Int) = (value as? Number)?.toDouble()
    ?.takeIf { it.isFinite() && Math.floor(it) == it && it in minimum.toDouble()..maximum.toDouble() }
    ?.toInt() ?: throw IllegalArgumentException("media-v2-number")

  private fun longInteger(value: Any?, minimum: Long, maximum: Long) = (value as? Number)?.toDouble()
    ?.takeIf { it.isFinite() && Math.floor(it) == it && it in minimum.toDouble()..maximum.toDouble() }
    ?.toLong() ?: throw IllegalArgumentException("media-v2-number")

  // Turns a nanosecond span into whole milliseconds as a Double, clamped at zero; latency(0L, n)
  // converts an accumulated total n.
  private fun latency(from: Long, to: Long) = ((to - from) / 1_000_000L).coerceAtLeast(0L).toDouble()
  private fun move(source: File, target: File) {
    try { Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE) } catch (e: AtomicMoveNotSupportedException) { Files.move(source.toPath(), target.toPath()) }
  }
  // skipBytes may skip fewer bytes than asked, so it loops; a skip of zero means the stream ended
  // early.
  private fun skipFull(input: DataInputStream, count: Int) {
    var remaining = count
    while (remaining > 0) { val skipped = input.skipBytes(remaining); if (skipped <= 0) throw IOException("media-v2-frame"); remaining -= skipped }
  }

  // Recursively turns org.json objects and arrays into plain maps and lists, with JSONObject.NULL
  // becoming null.
  private fun jsonMap(value: JSONObject): Map<String, Any?> = value.keys().asSequence().associateWith { key -> jsonValue(value.get(key)) }

  private fun jsonValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> jsonMap(value)
    is JSONArray -> (0 until value.length()).map { index -> jsonValue(value.get(index)) }
    else -> value
  }

  private fun uploadConnection(requestId: String, origin: String, path: String, rawHeaders: Map<String, String>) = connection(requestId, origin, path, rawHeaders, RequestKind.UPLOAD)

  // Reads at most 65,536 bytes of UTF-8, which must parse as a single JSON object.
  private fun readUploadResponse(connection: HttpURLConnection) = JSONObject(readResponse(connection, 65_536).toString(Charsets.UTF_8)).let(::jsonMap)

  // The status reaches onStatus before it is judged, so the trace keeps the code even when the
  // call fails.
  private fun checkUploadResponse(connection: HttpURLConnection, onStatus: (Int) -> Unit) {
    val status = connection.responseCode
    onStatus(status)
    if (status !in 200..299) throw GlimMediaV2UploadHttpFailure(status)
    // The media type is compared case-insensitively, ignoring parameters such as charset.
    val type = connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
    if (type != "application/json") throw GlimMediaV2UploadResponseFailure("media-v2-http-type")
  }

  // The sealed references are made durable before any network work begins.
  private fun ensureUploadDurable(segments: List<Triple<Int, String, Long>>) {
    crypto.ensureDurable(segments.map { segment -> segment.second })
  }

  // Sends one to eight sealed segments as a single frame and returns the server's JSON reply as a
  // map; bad arguments throw IllegalArgumentException.
  fun upload(requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, segments: List<Map<String, Any?>>, queuedAtNanos: Long? = null): Map<String, Any?> {
    require(requestId.matches(REQUEST) && validTransfer(transferId) && segments.size in 1..MAX_BATCH_SEGMENTS) { "media-v2-request" }
    val entries = segments.map { item ->
      require(item.keys == setOf("index", "sealedRef", "wireBytes")) { "media-v2-batch" }
      // Indices lie in 0..4095 and wire sizes run from 16 bytes to 1 MiB; both must later match
      // what crypto.wire returns.
      val index = integer(item["index"], 0, 4095)
      val ref = item["sealedRef"] as? String
      val bytes = longInteger(item["wireBytes"], 16L, 1_048_576L)
      require(ref != null && REFERENCE.matches(ref)) { "media-v2-reference" }
      Triple(index, ref, bytes)
    }
    require(entries.map { entry -> entry.first }.distinct().size == entries.size) { "media-v2-batch" }
    // Exact body length, as fixed-length streaming needs: two 1,000-byte segments give 24 + 2 ×
    // (32 + 1,000) = 2,088.
    val body = HEADER_BYTES.toLong() + entries.sumOf { entry -> SEGMENT_HEADER_BYTES.toLong() + entry.third }
    require(body <= MAX_BODY_BYTES) { "media-v2-batch" }
    val started = System.nanoTime()
    val stages = mutableMapOf<String, Long>()
    if (queuedAtNanos != null) stages["queue"] = started - queuedAtNanos
    var failureKind = ""
    var status: Int? = null
    var failedStage: String? = null

    // Adds the stage's elapsed nanoseconds and remembers the first stage that failed.
    fun <T> measured(name: String, work: () -> T): T {
      val start = System.nanoTime()
      try {
        return work()
      } catch (e: Exception) {
        // Inner catches run first, so a failure inside wire, which is nested in body, records wire
        // rather than body.
        if (failedStage == null) failedStage = name
        throw e
      } finally {
        // Repeated stages add up; for example, wire runs once per segment.
        stages[name] = (stages[name] ?: 0L) + System.nanoTime() - start
      }
    }

    try {
      // Stage order is checkpoint, request, open, body (with wire inside), headers, then response.
      measured("checkpoint") { ensureUploadDurable(entries) }
      val connection = measured("request") { uploadConnection(requestId, origin, path, headers) }
      try {
        val output = measured("open") {
          // With a declared length the body streams without full buffering, and HttpURLConnection
          // rejects a body of any other length.
          connection.setFixedLengthStreamingMode(body)
          BufferedOutputStream(connection.outputStream, 65_536)
        }
        measured("body") {
          output.use { stream ->
            stream.write(frameMagic(entries.size))
            stream.write(hex(transferId))
            entries.forEach { (index, ref, bytes) ->
              val wire = measured("wire") {
                crypto.wire(ref).also { segment ->
                  if (segment.index != index || segment.nonce.size != 24 || segment.ciphertext.size.toLong() != bytes) {
                    segment.nonce.fill(0)
                    segment.ciphertext.fill(0)
                    throw IOException("media-v2-reference")
                  }
                }
              }
              try {
                stream.write(int(index))
                stream.write(wire.nonce)
                stream.write(int(wire.ciphertext.size))
                stream.write(wire.ciphertext)
              } finally {
                // The buffers are zeroed even when the write throws.
                wire.nonce.fill(0)
                wire.ciphertext.fill(0)
              }
            }
          }
        }
        measured("headers") { checkUploadResponse(connection) { code -> status = code } }
        return measured("response") { readUploadResponse(connection) }
      } finally {
        // The two-argument remove drops the entry only if it still maps to this connection, so a
        // newer request under the same id stays registered.
        requests.remove(requestId, connection)
        connection.disconnect()
      }
    } catch (e: Exception) {
      // An IOException with no other classification (token local) that is raised from open onward
      // becomes a network failure. Failures during checkpoint, request or wire keep their type:
      // for example, a reference mismatch inside wire stays local.
      val failure = if (e is IOException && mediaV2UploadFailureToken(e) == "local" && failedStage in setOf("open", "body", "headers", "response")) {
        GlimMediaV2UploadNetworkFailure(e)
      } else {
        e
      }
      // Splits network failures into dns, tls or socket for the trace; anything else uses the
      // shared token.
      failureKind = when (failure) {
        is UnknownHostException -> "dns"
        is SSLException -> "tls"
        is SocketException -> "socket"
        else -> mediaV2UploadFailureToken(failure)
      }
      throw failure
    } finally {
      // The trace is reported on success and on failure, and any error it raises is swallowed so
      // it cannot replace the result or the exception.
      runCatching { reportTrace(stages, started, queuedAtNanos, body, entries, status, failureKind, failedStage) }
    }
  }

  private fun readResponse(connection: HttpURLConnection, maximum: Int) = connection.inputStream.buffered().use { input ->
    ByteArrayOutputStream().use { output ->
      val buffer = ByteArray(8192)
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        // Written as a subtraction so the sum cannot overflow: with maximum 65,536, 60,000 bytes
        // held and 8,192 more read, 60,000 > 57,344 throws.
        if (output.size() > maximum - count) throw GlimMediaV2UploadResponseFailure("media-v2-response")
        output.write(buffer, 0, count)
      }
      output.toByteArray()
    }
  }

  // Disconnecting makes a call blocked on that connection fail; malformed or unknown ids are
  // ignored.
  fun cancel(requestId: String) {
    if (requestId.matches(REQUEST)) requests.remove(requestId)?.disconnect()
  }

  // Ends the streaming download if one is open for the id; otherwise it disconnects any plain
  // request under that id.
  fun closeDownload(requestId: String) {
    if (requestId.matches(REQUEST)) {
      downloads.remove(requestId)?.let { download -> finishDownload(requestId, download); return }
      requests.remove(requestId)?.disconnect()
    }
  }

  // Can be called repeatedly: map entries are removed only if they still point at this download,
  // and the closed flag makes disconnect and close run once.
  private fun finishDownload(requestId: String, download: Download) {
    downloads.remove(requestId, download)
    requests.remove(requestId, download.connection)
    if (!download.closed.compareAndSet(false, true)) return
    download.connection.disconnect()
    runCatching { download.input.close() }
  }

  // Fetches one frame with a GET, stores it as a batch, and returns its indices, byte size,
  // reference and timings; expectedIndices must be one to eight distinct values in 0..4095.
  fun download(requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, expectedIndices: List<Int>): Map<String, Any?> {
    require(requestId.matches(REQUEST) && validTransfer(transferId) && expectedIndices.size in 1..MAX_BATCH_SEGMENTS && expectedIndices.toSet().size == expectedIndices.size && expectedIndices.all { value -> value in 0..4095 }) { "media-v2-request" }
    val connection = connection(requestId, origin, path, headers, RequestKind.BATCH)
    // Both names share one token: the .partial file is written first and renamed to the batch-
    // file only after the frame checks pass.
    val temporaryToken = token()
    val temporary = child(".$temporaryToken.partial")
    val accepted = child("batch-$temporaryToken")
    try {
      val started = System.nanoTime()
      val status = connection.responseCode
      if (status !in 200..299) throw IOException("media-v2-http-$status")
      if (connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) != CONTENT_TYPE) throw IOException("media-v2-http-type")
      val contentLength = connection.contentLengthLong
      // contentLengthLong is -1 when no length is sent; a declared length must lie between 72
      // bytes and MAX_BODY_BYTES.
      if (contentLength > MAX_BODY_BYTES || contentLength in 0L until 72L) throw IOException("media-v2-body")
      val headersReceived = System.nanoTime()
      var bytes = 0L
      var readNanos = 0L
      var writeNanos = 0L
      connection.inputStream.buffered(65_536).use { input ->
        temporary.outputStream().use { output ->
          val buffer = ByteArray(65_536)
          while (true) {
            val readStart = System.nanoTime()
            val count = input.read(buffer)
            readNanos += System.nanoTime() - readStart
            if (count < 0) break
            bytes += count
            // The cap is also enforced while reading, which covers bodies sent without a declared
            // length.
            if (bytes > MAX_BODY_BYTES) throw IOException("media-v2-body")
            val writeStart = System.nanoTime()
            output.write(buffer, 0, count)
            writeNanos += System.nanoTime() - writeStart
          }
        }
      }
      val bodyFinished = System.nanoTime()
      if (contentLength >= 0L && bytes != contentLength) throw IOException("media-v2-body")
      privatePermissions(temporary, false)
      // Checks structure only and skips payloads; the count byte and the segment indices must
      // equal expectedIndices in order.
      val wires = parseFrame(temporary, transferId, expectedIndices, false)
      move(temporary, accepted)
      if (batches.putIfAbsent(temporaryToken, Batch(transferId, expectedIndices.toList(), bytes, accepted)) != null) throw IOException("media-v2-reference")
      // headersMs covers waiting for the status, bodyMs the transfer, readMs and writeMs the
      // summed read and write time, and stageMs the checks and rename.
      return mapOf("indices" to wires.map { item -> item.index }, "wireBytes" to bytes.toDouble(), "ref" to temporaryToken, "downloadTiming" to mapOf("headersMs" to latency(started, headersReceived), "bodyMs" to latency(headersReceived, bodyFinished), "readMs" to latency(0L, readNanos), "writeMs" to latency(0L, writeNanos), "stageMs" to latency(bodyFinished, System.nanoTime())))
    } finally {
      // After a successful rename the .partial file no longer exists; after a failure this removes
      // the partial data.
      temporary.delete()
      requests.remove(requestId, connection)
      connection.disconnect()
    }
  }

  // Opens a length-prefixed frame stream whose segments run from index from up to end, exclusive;
  // nextDownload then reads it one frame at a time.
  fun openDownload(requestId: String, origin: String, path: String, headers: Map<String, String>, transferId: String, from: Int, end: Int, onActivity: (() -> Unit)? = null) {
    require(requestId.matches(REQUEST) && validTransfer(transferId) && end in 2..4096 && from in 0..end) { "media-v2-request" }
    val begin = System.nanoTime()
    val connection = connection(requestId, origin, path, headers, RequestKind.DOWNLOAD)
    var download: Download? = null
    try {
      val status = connection.responseCode
      // Only status 200 is accepted here, not any other 2xx.
      if (status != 200) throw IOException("media-v2-http-$status")
      if (connection.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) != DOWNLOAD_CONTENT_TYPE) throw IOException("media-v2-http-type")
      val measuredInput = if (onActivity == null) connection.inputStream else {
        // The callback fires only while requests still maps the id to this connection, so it stops
        // after cancel or close.
        DownloadActivityInput(connection.inputStream) { if (requests[requestId] === connection) onActivity() }
      }
      val input = DataInputStream(measuredInput.buffered(65_536))
      // The time to receive headers is reported with the first batch only.
      download = Download(connection, input, transferId, from, end, latency(begin, System.nanoTime()))
      // requests is checked both before and after registering, so a cancel that races this call
      // makes it fail rather than leave a stream with no connection entry.
      if (requests[requestId] !== connection || downloads.putIfAbsent(requestId, download) != null || requests[requestId] !== connection) throw IOException("media-v2-request")
    } catch (e: Exception) {
      // Once the Download exists, finishDownload does the cleanup; before that, only the
      // connection has to be removed.
      if (download != null) {
        finishDownload(requestId, download)
      } else {
        requests.remove(requestId, connection)
        connection.disconnect()
      }
      throw e
    }
  }

  // Reads the next frame into a stored batch and returns the same map shape as download, or null
  // once the zero-length terminator arrives.
  fun nextDownload(requestId: String): Map<String, Any?>? {
    val current = downloads[requestId] ?: throw IOException("media-v2-request")
    if (!current.reading.compareAndSet(false, true)) throw IOException("media-v2-request")
    try {
      try {
        val previous = current.lastBatch
        // The previous batch must be acknowledged or discarded before another frame is read.
        if (previous != null && batches.containsKey(previous)) throw IOException("media-v2-batch")
        val frameStart = System.nanoTime()
        // Each frame is preceded by a big-endian 4-byte length that covers the whole frame.
        val length = current.input.readInt()
        if (length == 0) {
          // The terminator is accepted only when every expected segment has arrived and nothing
          // follows it.
          if (current.cursor != current.end || current.input.read() != -1) throw IOException("media-v2-frame")
          finishDownload(requestId, current)
          return null
        }
        if (length < 72 || length > MAX_BODY_BYTES) throw IOException("media-v2-body")
        val header = ByteArray(8).also(current.input::readFully)
        var readNanos = System.nanoTime() - frameStart
        var writeNanos = 0L
        val remaining = current.end - current.cursor
        // Byte 6 of the magic header holds the segment count.
        val count = header[6].toInt() and 255
        if (count !in 1..MAX_BATCH_SEGMENTS || count > remaining) throw IOException("media-v2-frame")
        // Indices run on from the cursor: with cursor 5, end 12 and count 3, the frame must hold
        // 5, 6 and 7, which leaves 4 still to come.
        val indices = (current.cursor until current.cursor + count).toList()
        val reference = token()
        val temporary = child(".$reference.partial")
        val accepted = child("batch-$reference")
        try {
          temporary.outputStream().use { output ->
            val writeStart = System.nanoTime()
            output.write(header)
            writeNanos += System.nanoTime() - writeStart
            // The 8 header bytes are already written, so the loop copies the remaining length − 8
            // bytes.
            var remainingBytes = length - 8
            val buffer = ByteArray(65_536)
            while (remainingBytes > 0) {
              val readStart = System.nanoTime()
              val read = current.input.read(buffer, 0, minOf(remainingBytes, buffer.size))
              readNanos += System.nanoTime() - readStart
              if (read <= 0) throw EOFException("media-v2-frame")
              val chunkStart = System.nanoTime()
              output.write(buffer, 0, read)
              writeNanos += System.nanoTime() - chunkStart
              remainingBytes -= read
            }
          }
          val bodyFinished = System.nanoTime()
          privatePermissions(temporary, false)
          // The full check happens here: the magic must carry the count, the transfer id must
          // match, and the segment sizes must add up to length.
          parseFrame(temporary, current.transferId, indices, false)
          move(temporary, accepted)
          // On a reference collision the renamed file has no batch entry to own it, so it is
          // deleted.
          if (batches.putIfAbsent(reference, Batch(current.transferId, indices, length.toLong(), accepted)) != null) {
            accepted.delete()
            throw IOException("media-v2-reference")
          }
          // The download may have been closed while this batch was being stored.
          if (downloads[requestId] !== current) {
            discard(reference)
            throw IOException("media-v2-request")
          }
          // Cursor and lastBatch advance only after the batch is stored and the download is
          // confirmed to be still current.
          current.cursor += count
          current.lastBatch = reference
          val headersMs = current.headersMs
          // Cleared so that later batches report zero header time.
          current.headersMs = 0.0
          return mapOf("indices" to indices, "wireBytes" to length.toDouble(), "ref" to reference, "downloadTiming" to mapOf("headersMs" to headersMs, "bodyMs" to latency(frameStart, bodyFinished), "readMs" to latency(0L, readNanos), "writeMs" to latency(0L, writeNanos), "stageMs" to latency(bodyFinished, System.nanoTime())))
        } finally {
          temporary.delete()
        }
      } catch (e: Exception) {
        // Any failure ends the whole stream; it cannot resume after a bad frame.
        finishDownload(requestId, current)
        throw e
      }
    } finally {
      // The flag is also released after the stream is finished, but a later call then fails at the
      // lookup because the download is gone.
      current.reading.set(false)
    }
  }

  // Reads a stored batch with its payloads once the transfer id and the ordered index list match
  // those it was stored with; the batch stays stored until it is acknowledged or discarded.
  fun consume(reference: String, transferId: String, expectedIndices: List<Int>): List<GlimMediaV2DownloadedWire> {
    require(reference.matches(REFERENCE) && validTransfer(transferId)) { "media-v2-reference" }
    val batch = batches[reference] ?: throw IOException("media-v2-reference")
    if (batch.transferId != transferId || batch.indices != expectedIndices) throw IOException("media-v2-reference")
    return parseFrame(batch.file, transferId, expectedIndices, true)
  }

  fun acknowledge(reference: String) {
    // Removes the entry and then deletes the file; a file that is already gone counts as success.
    val batch = batches.remove(reference) ?: throw IOException("media-v2-reference")
    if (!batch.file.delete() && batch.file.exists()) throw IOException("media-v2-reference")
  }

  // Unlike acknowledge, this ignores malformed or unknown references without error.
  fun discard(reference: String) { if (reference.matches(REFERENCE)) batches.remove(reference)?.file?.delete() }

  // Re-reads a stored frame and checks that it holds exactly the expected segments; with
  // readPayloads false it skips the ciphertexts and returns empty arrays in their place.
  private fun parseFrame(file: File, transferId: String, indices: List<Int>, readPayloads: Boolean): List<GlimMediaV2DownloadedWire> {
    val available = file.length()
    if (!file.isFile || available < 72L || available > MAX_BODY_BYTES) throw IOException("media-v2-body")
    return DataInputStream(file.inputStream().buffered(65_536)).use { input ->
      if (!ByteArray(8).also(input::readFully).contentEquals(frameMagic(indices.size))) throw IOException("media-v2-frame")
      if (!ByteArray(16).also(input::readFully).contentEquals(hex(transferId))) throw IOException("media-v2-frame")
      // Counts the bytes consumed, so each declared length is checked against the file size before
      // it is read.
      var cursor = HEADER_BYTES.toLong()
      indices.map { expectedIndex ->
        val index = input.readInt()
        val nonce = ByteArray(24).also(input::readFully)
        val byteCount = input.readInt()
        cursor += SEGMENT_HEADER_BYTES.toLong()
        // Segments must come in the expected order, with ciphertexts of 16 bytes to 1 MiB that fit
        // within the file.
        if (index != expectedIndex || byteCount !in 16..1_048_576 || cursor + byteCount > available) throw IOException("media-v2-frame")
        val ciphertext = if (readPayloads) ByteArray(byteCount).also(input::readFully) else {
          ByteArray(0).also { skipFull(input, byteCount) }
        }
        cursor += byteCount.toLong()
        GlimMediaV2DownloadedWire(index, nonce, ciphertext)
      }.also {
        // The frame must end exactly at the end of the file: one 100-byte segment needs a file of
        // 24 + 32 + 100 = 156 bytes.
        if (cursor != available || input.read() != -1) throw IOException("media-v2-frame")
      }
    }
  }

  // Ends every streaming download, disconnects each remaining connection, and deletes every stored
  // batch file.
  override fun close() {
    downloads.forEach(::finishDownload)
    requests.values.forEach(HttpURLConnection::disconnect)
    requests.clear()
    batches.values.forEach { batch -> batch.file.delete() }
    batches.clear()
  }
}

/**
 * Turns an upload failure into a short trace token: 503 becomes http-503, a status outside
 * 400..599 such as 302 becomes response, and any type not listed becomes local.
 */
fun mediaV2UploadFailureToken(error: Throwable): String = when (error) {
  is GlimMediaV2UploadHttpFailure ->
    if (error.status in 400..599) "http-${error.status}" else "response"
  is GlimMediaV2UploadResponseFailure, is JSONException -> "response"
  is SocketTimeoutException -> "timeout"
  is CancellationException -> "cancelled"
  is GlimMediaV2UploadNetworkFailure, is SocketException, is UnknownHostException,
  is SSLException,
  -> "network"
  else -> "local"
}
