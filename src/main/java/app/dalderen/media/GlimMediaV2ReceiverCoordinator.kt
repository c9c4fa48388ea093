/*
 * Receives an encrypted video transfer per handle. open validates a manifest and registers a job.
 * accept pulls a batch of segments from the wire transport, decrypts them through the crypto layer
 * into a scratch directory and appends them to the local library. finalize checks a closing
 * manifest against the opening one before the library seals the transfer. Jobs are keyed by
 * handle, and byTransfer maps each transfer id to its current handle so that reopening a transfer
 * replaces the older job. Decrypted scratch files exist only under the opened directory and are
 * deleted after every batch and on close.
 */
package app.dalderen.media

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

class GlimMediaV2ReceiverCoordinator(
  root: File,
  private val crypto: GlimMediaV2SegmentCrypto,
  private val wire: GlimMediaV2WireTransport,
  private val library: GlimMediaV2LocalLibrary
) : Closeable {
  /**
   * Canonical path of the scratch directory that crypto.open writes decrypted segment files into.
   */
  private val temporary = File(root, "opened").canonicalFile
  private val jobs = ConcurrentHashMap<String, Job>()
  private val byTransfer = ConcurrentHashMap<String, String>()

  init {
    if (!temporary.exists() && !temporary.mkdirs()) throw IOException("media-v2-receiver-root")
    if (!temporary.isDirectory) throw IOException("media-v2-receiver-root")
    // Deletes the direct entries left in the scratch directory when the coordinator is
    // constructed.
    temporary.listFiles()?.forEach { it.delete() }
  }

  @Synchronized
  fun open(handle: String, transferId: String, rawManifest: Map<String, Any?>): GlimMediaV2ReceiverOpen {
    val manifest = normalizeMap(rawManifest)
    validateOpen(manifest, transferId)
    library.open(GlimMediaV2LocalDirection.RECEIVE, transferId, canonical(manifest))
    // put returns the handle previously mapped to this transfer. If it differs from the new
    // handle, that job is dropped and reported back as replaced; reopening with the same handle
    // yields null.
    val replaced = byTransfer.put(transferId, handle)?.takeIf { it != handle }?.also { jobs.remove(it) }
    jobs[handle] = Job(handle, transferId, manifest)
    return GlimMediaV2ReceiverOpen(handle, replaced)
  }

  fun owns(handle: String): Boolean = jobs.containsKey(handle)

  fun accept(handle: String, batchRef: String, expected: List<Int>): List<Map<String, Any?>> {
    val job = job(handle)
    // A batch names 1 to 8 distinct segment indices, each in 0..4095.
    require(expected.size in 1..8 && expected.toSet().size == expected.size && expected.all { it in 0..4095 }) {
      "media-v2-batch"
    }
    val downloaded = wire.consume(batchRef, job.transferId, expected)
    val decrypted = ArrayList<GlimMediaV2OpenedSegment>(downloaded.size)
    val registeredHandles = ArrayList<String>(downloaded.size)
    return try {
      for (value in downloaded) {
        val registered = crypto.registerDownloaded(
          job.transferId,
          handle,
          value.index,
          value.nonce,
          value.ciphertext
        )
        registeredHandles += registered
        // Buffers are zeroed as soon as the crypto layer has registered them, and zeroed again in
        // finally in case an exception stops the loop earlier.
        value.nonce.fill(0)
        value.ciphertext.fill(0)
        decrypted += crypto.open(registered, handle, temporary)
      }
      // The library must append exactly one row per downloaded segment, in the same order, because
      // the size check below pairs them by offset.
      val appended = library.appendFiles(GlimMediaV2LocalDirection.RECEIVE, job.transferId, decrypted)
      if (appended.size != downloaded.size) throw IOException("media-v2-batch")
      appended.mapIndexed { offset, value ->
        val wireBytes = downloaded[offset].ciphertext.size.toLong()
        // Each ciphertext must be exactly 16 bytes longer than its clear segment, for example 1016
        // wire bytes for a 1000-byte segment.
        if (wireBytes != value.clearBytes + 16) throw IOException("media-v2-wire-size")
        value.bridge() + ("wireBytes" to wireBytes.toDouble())
      }.also { wire.acknowledge(batchRef) }
    } finally {
      decrypted.forEach { it.file.delete() }
      // Each registered segment is acknowledged individually. Failures are swallowed so the
      // remaining cleanup still runs.
      registeredHandles.forEach { runCatching { crypto.acknowledge(it) } }
      downloaded.forEach { it.nonce.fill(0); it.ciphertext.fill(0) }
    }
  }

  @Synchronized
  fun finalize(handle: String, rawManifest: Map<String, Any?>): Map<String, Any?> {
    val job = job(handle)
    val manifest = normalizeMap(rawManifest)
    validateFinal(manifest, job)
    // The values passed here were already range-checked by validateFinal, and the digest was
    // confirmed to be a String there.
    val result = library.finalize(
      GlimMediaV2LocalDirection.RECEIVE,
      job.transferId,
      integer(manifest["actualSegments"], 2, 4096),
      longInteger(manifest["actualBytes"], 1, 100L * 1024 * 1024),
      manifest["digest"] as String
    )
    // Marking the job finalized stops release from discarding the library copy.
    job.finalized = true
    return result
  }

  fun playable(handle: String, contiguousSegments: Int): String? =
    library.playable(job(handle).transferId, contiguousSegments)

  @Synchronized
  fun release(handle: String, keepForResume: Boolean) {
    val job = jobs[handle] ?: return
    // With keepForResume the job stays registered and its library data untouched, so a later
    // accept or finalize can continue it.
    if (keepForResume) return
    jobs.remove(handle)
    // The two-argument remove unmaps the transfer only while it still points at this handle, so it
    // cannot unlink a newer handle opened for the same transfer.
    byTransfer.remove(job.transferId, handle)
    if (!job.finalized) library.discard(GlimMediaV2LocalDirection.RECEIVE, job.transferId)
  }

  fun snapshot(handle: String): List<Map<String, Any?>> = library
    .verifiedReceiveRows(job(handle).transferId)
    .map { it.bridge() + ("wireBytes" to (it.clearBytes + 16).toDouble()) }

  fun transfer(handle: String): String? = jobs[handle]?.transferId
  /**
   * Only in-memory state and scratch files are cleared; library data for unfinished jobs is not
   * discarded here.
   */
  override fun close() {
    jobs.clear()
    byTransfer.clear()
    temporary.listFiles()?.forEach { it.delete() }
  }

  private fun job(handle: String): Job = jobs[handle] ?: throw IOException("media-v2-receiver")

  // Serializes the manifest with sorted keys so the stored bytes are stable.
  private fun canonical(value: Map<String, Any?>): ByteArray {
    // Nested maps are sorted too, through json, so equal manifests produce identical bytes
    // whatever their key order.
    val result = JSONObject()
    for ((key, item) in value.toSortedMap()) result.put(key, json(item))
    return result.toString().toByteArray(Charsets.UTF_8)
  }

  /**
   * Used by validateFinal to compare values by their sorted JSON text rather than by object
   * equality.
   */
  private fun canonicalValue(value: Any?): String = json(value).toString()

  private fun json(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply {
      for ((key, item) in value.entries.sortedBy { it.key as String }) put(key as String, json(item))
    }
    is List<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
    else -> value
  }

  // Accepts only finite whole numbers inside the given range.
  private fun integer(value: Any?, minimum: Int, maximum: Int): Int {
    // abs(number) <= MAX_VALUE is false for NaN and infinities, so those fail. For example, 24.0
    // passes frameRate 24..24, while 24.5 fails the floor test.
    val number = (value as? Number)?.toDouble()
    if (number != null && abs(number) <= Double.MAX_VALUE && number == floor(number) &&
      number >= minimum && number <= maximum
    ) {
      return number.toInt()
    }
    throw IllegalArgumentException("media-v2-number")
  }

  private fun longInteger(value: Any?, minimum: Long, maximum: Long): Long {
    val number = (value as? Number)?.toDouble()
    if (number != null && abs(number) <= Double.MAX_VALUE && number == floor(number) &&
      number >= minimum && number <= maximum
    ) {
      return number.toLong()
    }
    throw IllegalArgumentException("media-v2-number")
  }

  private fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Number -> value.toDouble().also {
      // Every number becomes a Double. Fractions, NaN and infinities are rejected, so later
      // equality checks compare doubles consistently.
      if (!(abs(it) <= Double.MAX_VALUE) || it != floor(it)) throw IllegalArgumentException("media-v2-manifest")
    }
    is Map<*, *> -> value.entries.associate { (key, item) ->
      if (key !is String || key.length !in 1..96) throw IllegalArgumentException("media-v2-manifest")
      key to normalize(item)
    }
    is List<*> -> value.map { normalize(it) }
    else -> throw IllegalArgumentException("media-v2-manifest")
  }

  private fun normalizeMap(raw: Map<String, Any?>): Map<String, Any?> = raw.entries.associate { (key, item) ->
    if (key.length !in 1..96) throw IllegalArgumentException("media-v2-manifest")
    key to normalize(item)
  }

  private fun validName(value: Any?): Boolean =
    value is String && !value.isBlank() && value.length <= 180 &&
      value.none { it < ' ' || it == '/' || it == '\\' }

  /**
   * Requires 32 lowercase hex digits with at least one nonzero digit.
   */
  private fun validTransfer(value: String): Boolean = TRANSFER.matches(value) && value.any { it != '0' }

  private fun validateOpen(manifest: Map<String, Any?>, transferId: String) {
    // The key set must match OPEN_KEYS exactly, with nothing missing and nothing extra.
    require(manifest.keys == OPEN_KEYS && validTransfer(transferId)) { "media-v2-manifest" }
    require(manifest["v"] != null && integer(manifest["v"], 2, 2) == 2 && manifest["id"] == transferId) {
      "media-v2-manifest"
    }
    require(manifest["sender"] is String && PARTY.matches(manifest["sender"] as String)) { "media-v2-manifest" }
    require(manifest["recipient"] is String && PARTY.matches(manifest["recipient"] as String)) { "media-v2-manifest" }
    require(manifest["sender"] != manifest["recipient"]) { "media-v2-manifest" }
    require(manifest["kind"] == "video") { "media-v2-manifest" }
    require(manifest["checkpoint"] is Map<*, *>) { "media-v2-manifest" }
    val source = longInteger(manifest["sourceBytes"], 1, 2L * 1024 * 1024 * 1024)
    val segmentBytes = longInteger(manifest["reservedBytes"], 1, 100L * 1024 * 1024)
    require(source >= 1 && segmentBytes >= 1) { "media-v2-manifest" }
    val maxSegments = integer(manifest["maxSegments"], 2, 4096)
    require(maxSegments >= 2 && validName(manifest["name"]) && manifest["mime"] == "video/mp4") { "media-v2-manifest" }
    val duration = longInteger(manifest["durationMs"], 1, 9_223_372_036_854_775L)
    require(duration >= 1 && integer(manifest["width"], 2, 7680) >= 2 && integer(manifest["height"], 2, 7680) >= 2) {
      "media-v2-manifest"
    }
    require(manifest["profile"] in setOf("480p", "720p", "1080p") && manifest["videoCodec"] == "avc1") {
      "media-v2-manifest"
    }
    require(manifest["audioCodec"] == "mp4a" && integer(manifest["frameRate"], 24, 24) == 24) { "media-v2-manifest" }
    val segmentDuration = longInteger(manifest["segmentDurationMs"], 500, 9_223_372_036_854_775L)
    require(segmentDuration >= 500) { "media-v2-manifest" }
    // Counts one segment more than the full-duration divisions, plus one for a partial tail. For
    // example, 10000 ms at 2000 ms gives 5+1=6, and 10500 ms gives 5+1+1=7.
    val expectedSegments = duration / segmentDuration + 1 + if (duration % segmentDuration == 0L) 0 else 1
    require(expectedSegments <= maxSegments) { "media-v2-manifest" }
  }

  private fun validateFinal(manifest: Map<String, Any?>, job: Job) {
    require(manifest.keys == FINAL_KEYS && manifest["v"] != null && integer(manifest["v"], 2, 2) == 2) {
      "media-v2-final"
    }
    // Every opening field except v, reservedBytes and maxSegments must reappear unchanged in the
    // final manifest.
    for (key in SAME_FINAL) {
      require(canonicalValue(manifest[key]) == canonicalValue(job.manifest[key])) { "media-v2-final" }
    }
    require(longInteger(manifest["actualBytes"], 1, 100L * 1024 * 1024) >= 1) { "media-v2-final" }
    require(integer(manifest["actualSegments"], 2, 4096) >= 2) { "media-v2-final" }
    require(DIGEST.matches(manifest["digest"] as? String ?: "")) { "media-v2-final" }
    // Actual size and segment count may not exceed what the opening manifest reserved.
    require(longInteger(manifest["actualBytes"], 1, 100L * 1024 * 1024) <= longInteger(job.manifest["reservedBytes"], 1, 100L * 1024 * 1024)) { "media-v2-final" }
    require(integer(manifest["actualSegments"], 2, 4096) <= integer(job.manifest["maxSegments"], 2, 4096)) { "media-v2-final" }
  }

  data class Job(
    val handle: String,
    val transferId: String,
    val manifest: Map<String, Any?>,
    var finalized: Boolean = false
  )

  companion object {
    private val TRANSFER = Regex("[a-f0-9]{32}")
    private val PARTY = Regex("[a-f0-9]{64}")
    private val DIGEST = Regex("[a-f0-9]{64}")
    private val OPEN_KEYS = setOf("v", "id", "sender", "recipient", "kind", "checkpoint", "sourceBytes", "reservedBytes", "maxSegments", "name", "mime", "durationMs", "width", "height", "profile", "videoCodec", "audioCodec", "frameRate", "segmentDurationMs")
    /**
     * The final manifest swaps the reservations for actualBytes, actualSegments and digest.
     */
    private val FINAL_KEYS = OPEN_KEYS - setOf("reservedBytes", "maxSegments") + setOf("actualBytes", "actualSegments", "digest")
    private val SAME_FINAL = OPEN_KEYS - setOf("v", "reservedBytes", "maxSegments")
  }
}
