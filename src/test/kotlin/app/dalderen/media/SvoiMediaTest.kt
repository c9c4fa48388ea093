/*
 * Tests of the SvoiMedia module called in-process through session.call, which returns results as
 * Kotlin maps, lists and strings and throws StartSession.Refused for a refusal. The main test
 * follows one video end to end. A producer built from a synthetic clip yields sealed segments,
 * which are uploaded to the session's local server and acknowledged. A receiver keyed with the
 * same transfer key then downloads them in batches, accepts each batch and finalizes a file whose
 * digest and frame count must match what was sent. Other tests cover the local blob store,
 * cancelling a producer, the share bridge used off the main thread, and the segment crypto on its
 * own. The companion builds the clip with media3's Mp4Muxer from hand-made H.264 parameter sets
 * and counts video samples with the fragmented MP4 extractor.
 */
package app.dalderen.media

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import app.dalderen.start.StartSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SvoiMediaTest {
  private val output = ByteArrayOutputStream()
  private val session = StartSession(PrintStream(output, true))
  /**
   * A getter, so the cache directory is read on each use.
   */
  private val cache get() = session.application.cacheDir

  @After
  fun close() = session.close()

  /**
   * Passes the arguments as values, not as a text line, and returns whatever the module returned.
   */
  private fun call(function: String, vararg args: Any?) = session.call("SvoiMedia", function, *args)

  /**
   * Returns the refusal so a test can check its code and message. The AssertionError thrown for a
   * call that wasn't refused is not a Refused, so it escapes the catch and fails the test.
   */
  private fun refused(function: String, vararg args: Any?): StartSession.Refused =
    try {
      call(function, *args)
      throw AssertionError("$function was not refused")
    } catch (error: StartSession.Refused) {
      error
    }

  @Test
  fun blobStoreKeepsVerifiedRecordsPrefixesAndImports() {
    call("setLocalBlob", "attachment", "chat/1", "one")
    call("setLocalBlob", "attachment", "chat/2", "two")
    call("setLocalBlob", "attachment", "other", "three")
    assertEquals("one", call("getLocalBlob", "attachment", "chat/1"))
    // Only keys starting with the given prefix are listed, so "other" is left out.
    assertEquals(listOf("chat/1", "chat/2"), call("listLocalBlobKeys", "attachment", "chat/"))
    // A write ticket is "write-" and a number without a leading zero; anything else is refused before writing.
    assertEquals("LOCAL_BLOB_INVALID_INPUT", refused("setVerifiedAction", "voice", "k", "v", "write-01").message!!.substringAfter(": "))
    // Nothing was stored by the refused write.
    assertEquals(null, call("getLocalBlob", "voice", "k"))
    // A valid ticket returns a record of the write. utf16Length counts the value in UTF-16 units,
    // which is 1 for "v".
    assertEquals(mapOf("v" to 1, "namespace" to "voice", "key" to "k", "ticket" to "write-7", "utf16Length" to 1),
      call("setVerifiedAction", "voice", "k", "v", "write-7"))
    // get-or-set keeps what is stored and says so.
    val existing = call("getOrSetVerifiedBlob", "voice", "k", "new", "elect-3") as Map<*, *>
    assertEquals("existing" to "v", existing["kind"] to existing["value"])
    // Prefix removal leaves removal markers: the keys go, others stay, and an import can't revive them.
    call("removeBlobPrefix", "attachment", "chat/")
    assertEquals(listOf("other"), call("listLocalBlobKeys", "attachment", ""))
    // The removed key reports removed, and its value is not written.
    assertEquals(mapOf("kind" to "removed"), call("importBlobValue", "attachment", "chat/1", "again"))
    assertEquals(mapOf("kind" to "value", "value" to "fresh"), call("importBlobValue", "attachment", "new", "fresh"))
    // A second import of the same key returns the first value, "fresh", not "later".
    assertEquals(mapOf("kind" to "value", "value" to "fresh"), call("importBlobValue", "attachment", "new", "later"))
    // The stage namespace refuses imports outright.
    assertTrue(refused("importBlobValue", "stage", "x", "y").message!!.endsWith("LOCAL_BLOB_STAGE_IMPORT_FORBIDDEN"))
  }

  @Test
  fun videoIsSentSealedThroughTheServerAndReceivedIntoAPlayableFile() {
    val clip = File(cache, "clip.mp4").also(::writeClip)
    // The returned map carries producerRef plus the source's own fields, which are reused further
    // down as the receiver's manifest.
    val source = call("createProducerBridge", "file://$clip", OPTIONS) as Map<*, *>
    val producer = source["producerRef"] as String
    call("startProducer", producer)
    // installKey returns a handle for the key, and the producer seals its segments under that
    // handle.
    val sender = call("installKey", TRANSFER, KEY) as String
    call("startProducerAction", producer, TRANSFER, sender)
    val sent = ArrayList<Map<*, *>>()
    // Each turn pulls one item, posts its sealed segment to the local server and acknowledges it,
    // until the producer reports done.
    while (true) {
      val item = call("nextProducerItemAction", producer) as Map<*, *>
      if (item["done"] == true) break
      val segment = mapOf("index" to item["index"], "sealedRef" to item["sealedRef"], "wireBytes" to item["wireBytes"])
      call("uploadSegmentsAction", "up-${item["index"]}", origin, "/api/media-v2/segments", HEADERS + UPLOAD, TRANSFER, listOf(segment))
      call("acknowledgeProducerAction", producer, item["index"])
      sent += item
    }
    val result = call("fetchGroupResult", producer) as Map<*, *>
    val segments = sent.size
    // The group result counts as many segments as items were pulled, and the first item is the
    // init segment.
    assertEquals(segments, result["segments"])
    assertEquals("init", sent[0]["kind"])
    call("releaseProducerAction", producer)

    // The manifest is the source description without producerRef, plus fixed transfer fields.
    // Sender and recipient are 64-character hex strings.
    val manifest = source.filterKeys { it != "producerRef" } + mapOf(
      "v" to 2, "id" to TRANSFER, "sender" to "a".repeat(64), "recipient" to "b".repeat(64), "kind" to "video",
      "checkpoint" to mapOf("at" to 1))
    val receiver = call("installReceiverKeyAction", TRANSFER, KEY, manifest) as String
    // Requests segments from 0 up to segments, the same range passed to openDownload.
    val path = "/api/media-v2/download?transferId=$TRANSFER&from=0&end=$segments"
    call("openDownload", "down-1", origin, path, HEADERS + DOWNLOAD, TRANSFER, 0, segments)
    while (true) {
      // nextDownload returns null once no batch is left, which ends the loop.
      val batch = call("nextDownload", "down-1") as Map<*, *>? ?: break
      val rows = call("acceptBatch", receiver, batch["ref"], batch["indices"]) as List<*>
      // Each batch's accepted rows carry exactly that batch's indices, in order.
      assertEquals(batch["indices"], rows.map { (it as Map<*, *>)["index"] })
    }
    // Download activity is announced as an event printed to the session output, tagged with the
    // request id.
    assertTrue(output.toString(), output.toString().contains("event SvoiMedia.onMediaV2DownloadActivity {\"requestId\":\"down-1\"}"))
    // The receiver holds one entry per segment sent.
    assertEquals(segments, (call("receiverSnapshot", receiver) as List<*>).size)
    assertTrue((call("playableFor", receiver, 2) as String).startsWith("file://"))
    // The final manifest drops reservedBytes and maxSegments and adds the actual bytes, segment
    // count and digest from the producer's result.
    val final = manifest.filterKeys { it != "reservedBytes" && it != "maxSegments" } +
      mapOf("actualBytes" to result["bytes"], "actualSegments" to segments, "digest" to result["digest"])
    val saved = call("finalizeTransfer", receiver, final) as Map<*, *>
    val file = File(android.net.Uri.parse(saved["uri"] as String).path!!)
    // The received file is the producer's fragmented MP4, byte for byte, with the clip's 48 frames.
    assertEquals(result["digest"], MessageDigest.getInstance("SHA-256").digest(file.readBytes()).toHex())
    assertEquals(48, videoSamples(file))
    // Registering the received file under its digest and size marks it available.
    assertEquals(true, (call("registerResource", TRANSFER, "receive", result["digest"], result["bytes"]) as Map<*, *>)["available"])
    // A request for a transfer id that isn't one is refused with the upload's code.
    val bad = refused("uploadSegmentsAction", "up-x", origin, "/api/media-v2/segments", HEADERS + UPLOAD, "not-a-transfer",
      listOf(mapOf("index" to 0, "sealedRef" to "a".repeat(64), "wireBytes" to 100)))
    // The refusal's code and the text after ": " are checked together as a pair.
    assertEquals("ERR_GLIM_MEDIA_V2_UPLOAD" to "GLIM_APP_MEDIA_V2_UPLOAD_V1:local", bad.code to bad.message!!.substringAfter(": "))
  }

  @Test
  fun cancelledProducerStopsWithItsTerminalCode() {
    val clip = File(cache, "clip.mp4").also(::writeClip)
    val producer = (call("createProducerBridge", "file://$clip", OPTIONS) as Map<*, *>)["producerRef"] as String
    call("startProducerAction", producer, TRANSFER, call("installKey", TRANSFER, KEY))
    // After cancelling, pulling an item is refused with the terminal code, and starting the
    // producer is refused with ERR_UNEXPECTED.
    call("cancelProducerAction", producer)
    assertEquals("ERR_GLIM_MEDIA_V2_TERMINAL_PRODUCER", refused("nextProducerItemAction", producer).code)
    assertEquals("ERR_UNEXPECTED", refused("startProducer", producer).code)
  }

  @Test
  fun shareBridgeDeliversASourceOverItsOwnRuntime() {
    val clip = File(cache, "share.mp4").also(::writeClip)
    val bridge = GlimMediaV2ShareBridge(session.application)
    // The share window calls the bridge off the main thread, which meanwhile runs the export.
    fun <T> off(work: () -> T): T = session.await(CompletableFuture.supplyAsync(work))
    val source = off { bridge.createSource("file://$clip", OPTIONS) }["sourceRef"] as String
    off { bridge.startEncoding(source) }
    val handle = off { bridge.installSenderKey(TRANSFER, KEY) }
    val delivery = off { bridge.createDelivery(source, TRANSFER, handle) }
    var segments = 0
    while (true) {
      val item = off { bridge.nextDelivery(delivery) }
      if (item["done"] == true) break
      // Acknowledgement is called directly on the test thread, unlike the other bridge calls.
      bridge.acknowledgeDelivery(delivery, item["index"] as Int, item["sealedRef"] as String)
      segments++
    }
    // This clip arrives as two items before done.
    assertEquals(2, segments)
    // Committing while a delivery is still open fails with media-v2-delivery-active. Once the
    // delivery is released, the same commit goes through.
    assertEquals("media-v2-delivery-active", runCatching { bridge.commitSource(source) }.exceptionOrNull()?.message)
    bridge.releaseDelivery(delivery, false)
    off { bridge.commitSource(source) }
    bridge.close()
  }

  @Test
  fun openingRefusesAWrongKeyAndATamperedSegment() {
    // The crypto works on its own directory here, without going through the session's module.
    val crypto = GlimMediaV2SegmentCrypto(File(cache, "crypto"))
    // 32 bytes, each 7. The stranger's key further down differs only in being all 8s.
    val key = ByteArray(32) { 7 }
    val sender = crypto.installKey(TRANSFER, key)
    // 1000 bytes counting up and wrapping at 256. Their SHA-256 is the digest sealed with them.
    val clear = ByteArray(1000) { it.toByte() }
    val digest = MessageDigest.getInstance("SHA-256").digest(clear).toHex()
    // Seals the bytes as segment 1 of kind MEDIA, then splits the sealed record into the nonce and
    // ciphertext sent on the wire.
    val wire = crypto.wire(crypto.seal(TRANSFER, sender, 1, GlimMediaSegmentKind.MEDIA, clear, digest).sealedRef)
    // Registers the downloaded ciphertext with the same transfer, index 1 and nonce under the
    // given key handle, then opens it into the opened folder.
    fun open(handle: String, ciphertext: ByteArray) =
      crypto.open(crypto.registerDownloaded(TRANSFER, handle, 1, wire.nonce, ciphertext), handle, File(cache, "opened").apply { mkdirs() })
    // A second handle installed from the same key opens the segment and reports the sender's clear
    // digest.
    val receiver = crypto.installKey(TRANSFER, key)
    assertEquals(digest, open(receiver, wire.ciphertext).clearDigest)
    val stranger = crypto.installKey(TRANSFER, ByteArray(32) { 8 })
    // Raises one ciphertext byte by one.
    val tampered = wire.ciphertext.copyOf().also { it[10] = (it[10] + 1).toByte() }
    for ((handle, bytes) in listOf(stranger to wire.ciphertext, receiver to tampered)) {
      // null means the segment opened, and assertEquals then fails because null isn't the expected
      // message.
      val error = try { open(handle, bytes); null } catch (error: IOException) { error }
      assertEquals("media-v2-authentication", error?.message)
    }
  }

  /**
   * The origin without a trailing slash, so API paths starting with "/" join with a single slash.
   */
  private val origin get() = session.server.origin.toString().removeSuffix("/")

  companion object {
    // 32 hex characters.
    const val TRANSFER = "0123456789abcdef0123456789abcdef"
    // 64 hex characters, two per byte of a 32-byte key.
    val KEY = "5a".repeat(32)
    val OPTIONS = mapOf("name" to "clip.mp4", "profile" to "480p", "maxEdge" to 854, "maxShortEdge" to 480,
      "videoBitrate" to 900_000, "audioBitrate" to 96_000)
    // A 64-character bearer token and a 32-character instance id.
    val HEADERS = mapOf("Authorization" to "Bearer " + "c".repeat(64), "X-Svoi-Client" to "android",
      "X-Svoi-Instance" to "d".repeat(32))
    val UPLOAD = mapOf("Content-Type" to GlimMediaV2WireTransport.CONTENT_TYPE)
    val DOWNLOAD = mapOf("Accept" to GlimMediaV2WireTransport.DOWNLOAD_CONTENT_TYPE)

    /** Bits of an H.264 parameter set, Exp-Golomb numbers included. */
    private class Bits {
      private val out = ByteArrayOutputStream()
      private var current = 0
      private var count = 0
      // Appends the low bits of value, most significant first, and emits a byte each time eight
      // bits have gathered.
      fun u(bits: Int, value: Int) = apply {
        for (i in bits - 1 downTo 0) {
          current = (current shl 1) or ((value shr i) and 1)
          if (++count == 8) { out.write(current); current = 0; count = 0 }
        }
      }
      // Unsigned Exp-Golomb: for value v, x = v + 1 is written in its bit length n after n − 1
      // zeros. For example, ue(2) gives x = 3, n = 2 and bits 011, while ue(0) is the single bit
      // 1.
      fun ue(value: Int) = apply { val x = value + 1; val length = 32 - Integer.numberOfLeadingZeros(x); u(length - 1, 0); u(length, x) }
      // Closes with a stop bit 1, then pads with zeros to the byte boundary.
      fun bytes(): ByteArray { u(1, 1); while (count != 0) u(1, 0); return out.toByteArray() }
    }

    /** Two seconds of 320x240 baseline H.264 at 24 fps, a key frame each second (synthetic slices, real headers). */
    fun writeClip(file: File) {
      // The Annex B start code placed before each parameter set and slice.
      val start = byteArrayOf(0, 0, 0, 1)
      // Profile 66 is baseline. ue(19) and ue(14) are the width and height in 16-pixel macroblocks
      // minus one, so the picture is 20 × 16 = 320 by 15 × 16 = 240.
      val sps = Bits().u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(19).ue(14)
        .u(1, 1).u(1, 1).u(1, 0).u(1, 0).bytes()
      val pps = Bits().u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0)
        .u(1, 1).u(1, 0).u(1, 0).bytes()
      // The parameter sets go in as the track's initialization data, start codes included.
      val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(320).setHeight(240).setFrameRate(24f)
        .setInitializationData(listOf(start + sps, start + pps)).build()
      FileOutputStream(file).use { stream ->
        val muxer = Mp4Muxer.Builder(stream).setAttemptStreamableOutputEnabled(false).build()
        val track = muxer.addTrack(format)
        for (frame in 0 until 48) {
          // Frames 0 and 24 are key frames, one per second at 24 fps.
          val key = frame % 24 == 0
          // Header byte 0x65 marks an IDR slice and 0x41 a non-IDR slice. The 300 filler bytes
          // vary with the frame number.
          val nal = start + byteArrayOf(if (key) 0x65 else 0x41, 0x88.toByte()) + ByteArray(300) { (it * frame).toByte() }
          // The timestamp is in microseconds, frame × 1,000,000 / 24, so frame 24 sits at
          // 1,000,000 µs and the 48 frames span two seconds.
          muxer.writeSampleData(track, ByteBuffer.wrap(nal), BufferInfo(frame * 1_000_000L / 24, nal.size, if (key) C.BUFFER_FLAG_KEY_FRAME else 0))
        }
        muxer.close()
      }
    }

    /** Video samples of a (fragmented) MP4 as media3's extractor reads them. */
    fun videoSamples(file: File): Int {
      var samples = 0
      // Subtitles are not parsed, since only sample counts are wanted.
      val extractor = androidx.media3.extractor.mp4.FragmentedMp4Extractor(androidx.media3.extractor.text.SubtitleParser.Factory.UNSUPPORTED)
      extractor.init(object : androidx.media3.extractor.ExtractorOutput {
        override fun track(id: Int, type: Int) = object : androidx.media3.extractor.TrackOutput {
          override fun format(format: Format) = Unit
          // Sample bytes are read and discarded so the extractor can advance past them.
          override fun sampleData(input: androidx.media3.common.DataReader, length: Int, allowEndOfInput: Boolean, part: Int) =
            input.read(ByteArray(length), 0, length)
          override fun sampleData(data: androidx.media3.common.util.ParsableByteArray, length: Int, part: Int) = data.skipBytes(length)
          override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: androidx.media3.extractor.TrackOutput.CryptoData?) {
            // Counts one per sample's metadata on a video track only, so other tracks add nothing.
            if (type == C.TRACK_TYPE_VIDEO) samples++
          }
        }
        override fun endTracks() = Unit
        override fun seekMap(seekMap: androidx.media3.extractor.SeekMap) = Unit
      })
      val stream = file.inputStream()
      val input = androidx.media3.extractor.DefaultExtractorInput(
        { buffer, offset, length -> stream.read(buffer, offset, length).let { if (it < 0) C.RESULT_END_OF_INPUT else it } },
        0, file.length())
      val position = androidx.media3.extractor.PositionHolder()
      while (extractor.read(input, position) != androidx.media3.extractor.Extractor.RESULT_END_OF_INPUT) Unit
      return samples
    }
  }
}
