/*
 * Turns a local video into a spool of fragmented-MP4 segments and serves them one by one, each
 * sealed under the key of whichever delivery is bound at the time. create probes the source,
 * admits an export and stores a Job under a random producer ref; begin starts the Transformer on
 * the main looper; start binds a delivery. After that, next seals the segment at the job's cursor,
 * waiting on the export's fragment revision while the spool has nothing new, and acknowledge
 * advances the spool's acknowledged prefix. pause rewinds the cursor to the lowest pending
 * segment, while cancel, release, abortSource and close stop the export through the job's terminal
 * error and finished flag, which next checks on every pass; the cursor, delivery and pending map
 * only change under the job's monitor.
 */
package app.dalderen.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.effect.Presentation
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The sending side of media v2: admits a local video into a segmented export (a media3 Transformer writing a
 * fragmented MP4 into the encrypted spool), and hands its segments out sealed under the transfer key of the delivery
 * bound to it, one at a time, until the receiver side acknowledges them.
 */
class GlimMediaV2ProducerCoordinator(
  val context: Context,
  private val crypto: GlimMediaV2SegmentCrypto,
  private val library: GlimMediaV2LocalLibrary,
  private val sourceRole: GlimMediaV2SourceRole,
) : Closeable {
  private val engine = GlimSegmentedMediaEngine(context)
  /**
   * Keyed by the producer ref that create or resume hands back; every public call looks its job up
   * here.
   */
  private val jobs = ConcurrentHashMap<String, Job>()
  /**
   * Posts to the main looper, the thread begin builds and starts the Transformer on, so the job's
   * transformer field is only read and written there.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Width and height are the displayed size, already swapped for a 90 or 270 degree rotation;
   * encoding is null for a job rebuilt by resume.
   */
  class Facts(val hasAudio: Boolean, val width: Int, val height: Int, val durationMs: Long, val encoding: GlimMediaV2SourceEncodingFacts?)

  /**
   * One receiving transfer bound to a producer; a new Delivery is only created when none is bound,
   * so its pending map covers just that binding.
   */
  class Delivery(val transferId: String, val handle: String) {
    /** Index to sealed reference of the segments handed out and not yet acknowledged. */
    val pending = LinkedHashMap<Int, String>()
  }

  /**
   * Everything resume needs to rebuild this producer from its spool in a later session.
   */
  class ResumeBinding(
    val sessionId: String,
    val plan: GlimMediaV2NativePlan,
    val sourceUri: String,
    val options: GlimMediaV2ProducerOptions,
  )

  class Job(
    val plan: GlimMediaV2NativePlan,
    val sourceUri: String,
    val options: GlimMediaV2ProducerOptions,
    val spool: GlimMediaV2ClearSpoolHandle,
    val export: GlimSegmentedExportHandle?,
    val facts: Facts,
    val decision: GlimMediaV2PreparationDecision,
  ) {
    /**
     * A job without an export (built by resume) starts out finished and begun, so begin refuses it
     * and next ends as soon as the spool has no record at the cursor.
     */
    @Volatile var finished = export == null
    @Volatile var terminalError: Throwable? = null
    var begun = export == null
    var transformer: Transformer? = null
    var delivery: Delivery? = null
    /**
     * Spool index of the next segment next will seal; seal moves it to record index plus one and
     * pause can move it back.
     */
    var cursor = 0
    /**
     * Highest index passed to the spool's acknowledgeThrough; -1 means none yet, and it only ever
     * grows.
     */
    var acknowledgedThrough = -1
  }

  fun installKey(transferId: String, key: ByteArray): String = crypto.installKey(transferId, key)

  fun releaseKey(handle: String) = crypto.releaseKey(handle)

  /** Opens and probes the source, admits its export and plans the transfer; nothing is encoded until [begin]. */
  fun create(uri: String, rawOptions: Map<String, Any?>): GlimMediaV2NativePlan {
    check(!closed) { "media-v2-closed" }
    val options = GlimMediaV2ProducerOptions.parse(rawOptions)
    val source = engine.open(uri)
    // Set once admit succeeds, so the catch below knows whether there is an admitted export to
    // cancel and discard.
    var admitted: GlimSegmentedExportHandle? = null
    val export = try {
      // Order matters for cleanup: any throw here or later lands in the catch, which closes the
      // source; on success the source stays open and begin reaches it later as export.source.
      GlimMediaV2PreparationPolicy.requireStableSource(source.seekable)
      val facts = probe(source)
      // The plan's width and height come from target, so a transcode is scaled to at most the
      // profile's edges.
      val (width, height) = target(facts.width, facts.height, options)
      val handle = engine.admit(
        source,
        facts.durationMs,
        requestedVideoBitrate = GlimMediaV2PreparationPolicy.requestedVideoBitrate(options.profile, width, height, options.videoBitrate),
        requestedAudioBitrate = options.audioBitrate,
      )
      admitted = handle
      val bitrate = handle.admissionPlan.bitrate
      GlimMediaV2PreparationPolicy.requireAudioBitrate(facts.hasAudio, bitrate.audioBitrate)
      val fragmentMs = handle.admissionPlan.fragments.fragmentDurationMs
      // Without encoding facts there is nothing to compare against, so the decision falls back to
      // a transcode for codec reasons.
      val decision = facts.encoding?.let {
        GlimMediaV2PreparationPolicy.decide(source.sizeBytes, facts.durationMs, facts.width, facts.height, width, height, bitrate, fragmentMs, it)
      } ?: GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.CODEC, facts.hasAudio)
      val plan = GlimMediaV2NativePlan(
        producerRef = token(),
        sourceBytes = source.sizeBytes,
        reservedBytes = bitrate.wireMaximumBytes,
        maxSegments = minOf(GlimSegmentedMediaLimits.MAX_PROTOCOL_SEGMENTS.toLong(), (facts.durationMs ceilDiv fragmentMs) + 2).toInt(),
        name = options.name,
        durationMs = facts.durationMs,
        width = width,
        height = height,
        profile = options.profile,
        segmentDurationMs = fragmentMs,
      )
      Job(plan, uri, options, handle, handle, facts, decision)
    } catch (error: Throwable) {
      // Failures during cleanup are swallowed so the original error is the one rethrown.
      admitted?.let { handle ->
        runCatching { handle.cancelProducer() }
        runCatching { engine.discard(handle.sessionId) }
      }
      runCatching { source.close() }
      throw error
    }
    // The job is only registered after every check passed, so a failed create leaves nothing
    // behind under a producer ref.
    jobs[export.plan.producerRef] = export
    return export.plan
  }

  /** Starts the export of a created producer on the main looper, where the Transformer runs and reports. */
  suspend fun begin(producerRef: String) {
    val job = job(producerRef)
    // The begun flag is tested and set under the job's monitor, so of two concurrent calls exactly
    // one goes on; a resumed job has no export and gets media-v2-producer-begun.
    val export = synchronized(job) {
      if (job.begun) throw IOException("media-v2-producer-begun")
      job.begun = true
      job.export ?: throw IOException("media-v2-producer")
    }
    val transcodeVideo = job.decision.mode == GlimMediaV2PreparationMode.TRANSCODE
    val bitrate = export.admissionPlan.bitrate
    withContext(Dispatchers.Main) {
      // Checked again on the main thread, as cancel, release or close may have stopped the job
      // while this call was switching threads.
      checkActive(job)
      val encoders = BoundedEncoderFactory(
        job,
        transcodeVideo,
        this@GlimMediaV2ProducerCoordinator,
        DefaultEncoderFactory.Builder(context).build(),
        VideoEncoderSettings.Builder().setBitrate(bitrate.videoBitrate).build(),
      )
      val transformer = Transformer.Builder(context)
        .setMuxerFactory(export.muxerFactory)
        .setEncoderFactory(encoders)
        .setVideoMimeType(MimeTypes.VIDEO_H264)
        .setAudioMimeType(MimeTypes.AUDIO_AAC)
        .addListener(EncodeCompletionListener(job, export, this@GlimMediaV2ProducerCoordinator))
        .build()
      // A remux keeps frames as they are; only a transcode scales them to fit the planned size.
      val effects = if (!transcodeVideo) Effects.EMPTY else Effects(
        listOf(),
        listOf(Presentation.createForWidthAndHeight(job.plan.width, job.plan.height, Presentation.LAYOUT_SCALE_TO_FIT)),
      )
      // Stored before start so that stop, which posts a cancel to this same looper, finds the
      // running transformer.
      job.transformer = transformer
      transformer.start(EditedMediaItem.Builder(MediaItem.fromUri(export.source.transformUri)).setEffects(effects).build(), export.ignoredOutputPath)
    }
  }

  /** Binds a delivery (a transfer and its key handle) to the producer; segments are sealed for it from now on. */
  suspend fun start(producerRef: String, transferId: String, handle: String) {
    val job = job(producerRef)
    synchronized(job) {
      val current = job.delivery
      // Binding the same transfer and handle again does nothing; a different one is refused until
      // pause clears the current binding.
      if (current != null && (current.transferId != transferId || current.handle != handle)) throw IOException("media-v2-delivery-active")
      if (current == null) job.delivery = Delivery(transferId, handle)
    }
  }

  fun resumeBinding(producerRef: String): ResumeBinding =
    job(producerRef).let { ResumeBinding(it.spool.sessionId, it.plan, it.sourceUri, it.options) }

  /** Reopens the completed spool of an earlier session as the same producer; an unfinished one can't be resumed. */
  fun resume(
    plan: GlimMediaV2NativePlan,
    sessionId: String,
    sourceUri: String,
    options: GlimMediaV2ProducerOptions,
  ): GlimMediaV2NativePlan {
    check(!closed) { "media-v2-closed" }
    // Asking again for a session already loaded under this ref returns the plan as is; any other
    // entry under the ref is replaced below.
    jobs[plan.producerRef]?.let { if (it.spool.sessionId == sessionId) return plan }
    // Only a completed spool reopens, so the job gets no export and a remux decision derived from
    // the plan alone.
    val spool = engine.reopenCompleted(sessionId)
    val facts = Facts(false, plan.width, plan.height, plan.durationMs, null)
    val decision = GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.REMUX, GlimMediaV2PreparationReason.PASSTHROUGH, false)
    jobs[plan.producerRef] = Job(plan, sourceUri, options, spool, null, facts, decision)
    return plan
  }

  /** The next segment of the export sealed for the bound delivery, waiting for the export to write it; or done. */
  suspend fun next(producerRef: String): Map<String, Any?> {
    val job = job(producerRef)
    while (true) {
      // The revision is read before the snapshot, so a fragment written between the two leaves the
      // flow at a value other than the one this pass waits from, instead of being missed.
      val revision = job.export?.fragmentRevision?.value ?: 0L
      job.terminalError?.let { throw GlimMediaV2TerminalProducerFailure(it) }
      val snapshot = job.spool.snapshot()
      val cursor = job.cursor
      val record = snapshot.records.getOrNull(cursor)
      if (record != null) {
        // If pause or another next moved the cursor since it was read, this record is stale and
        // the loop reads a new snapshot.
        synchronized(job) { if (job.cursor == cursor) return seal(job, record) }
        continue
      }
      when {
        snapshot.state == GlimSpoolState.PRODUCER_DONE -> return mapOf("done" to true) + result(snapshot)
        // No record at the cursor and the spool no longer producing, or the export ended without
        // completing it: nothing more can arrive, so the failure is terminal.
        snapshot.state != GlimSpoolState.PRODUCING || job.finished ->
          throw GlimMediaV2TerminalProducerFailure(job.terminalError ?: IOException("media-v2-producer-incomplete"))
      }
      // Suspends until the export reports a new fragment or finish signals one; then the loop
      // checks everything again.
      job.export?.fragmentRevision?.first { RevisionChangedCheck(revision)(it) }
    }
  }

  /**
   * Reentrant with the monitor next already holds; it also throws when no delivery is bound, so
   * segments are only sealed after start.
   */
  private fun seal(job: Job, record: GlimSpoolRecord): Map<String, Any?> = synchronized(job) {
    val delivery = job.delivery ?: throw IOException("media-v2-delivery")
    val clear = job.spool.readRecord(record)
    val sealed = try {
      crypto.seal(
        delivery.transferId, delivery.handle, record.index, record.kind, clear, record.sha256.toHex(),
        durabilityGroup = job.spool.sessionId, durabilityBarrier = CheckpointThroughFunction(job.spool),
      )
    } finally {
      // The clear bytes are wiped whether sealing succeeded or threw.
      clear.fill(0)
    }
    delivery.pending[record.index] = sealed.sealedRef
    // Set from the record's own index, not by incrementing, so the cursor always points just past
    // the segment handed out last.
    job.cursor = record.index + 1
    mapOf(
      "done" to false,
      "index" to sealed.index,
      "kind" to if (sealed.kind == GlimMediaSegmentKind.INIT) "init" else "media",
      "sealedRef" to sealed.sealedRef,
      "clearBytes" to sealed.clearBytes.toDouble(),
      "wireBytes" to sealed.wireBytes.toDouble(),
      "clearDigest" to sealed.clearDigest,
    )
  }

  /** The receiver side has the segment: its sealed copy goes, and the spool lets go of the contiguous prefix. */
  fun acknowledge(producerRef: String, index: Int) {
    val job = job(producerRef)
    synchronized(job) {
      val delivery = job.delivery ?: throw IOException("media-v2-delivery")
      // An index that was never handed out in this delivery, or was already acknowledged, is
      // refused.
      val sealedRef = delivery.pending.remove(index) ?: throw IOException("media-v2-ack")
      // Failing to drop the sealed copy does not stop the acknowledgement from counting.
      runCatching { crypto.acknowledge(sealedRef) }
      // Lowest pending ordinal last, as the prefix rule reads it.
      val through = mediaV2ContiguousAcknowledgedThrough(job.cursor, delivery.pending.keys.sortedDescending().toCollection(LinkedHashSet()))
      // The spool is only moved forward, so an acknowledgement out of order never rewinds it.
      if (through > job.acknowledgedThrough) {
        job.spool.acknowledgeThrough(through)
        job.acknowledgedThrough = through
      }
    }
  }

  /** Ends the bound delivery; the next one starts again at its lowest unacknowledged segment. The export goes on. */
  fun pause(producerRef: String) {
    val job = job(producerRef)
    synchronized(job) {
      val delivery = job.delivery ?: return
      // With cursor 6 and segments 2 and 4 pending, the cursor goes back to 2, so the next
      // delivery is handed segments 2 to 5 again.
      job.cursor = mediaV2RetryCursorAfterRelease(job.cursor, delivery.pending.keys.sortedDescending().toCollection(LinkedHashSet()))
      // Pending sealed copies are dropped, since they were sealed for the delivery that ends here.
      delivery.pending.values.forEach { runCatching { crypto.acknowledge(it) } }
      job.delivery = null
    }
  }

  /** Stops the export for good: what waits for a segment gets the terminal failure. */
  fun cancel(producerRef: String) {
    val job = job(producerRef)
    // A job that already finished or failed keeps its own outcome; only a live one gets the
    // cancellation as its terminal error.
    if (job.terminalError == null && !job.finished) job.terminalError = IOException("media-v2-cancelled")
    stop(job)
  }

  /** Forgets the producer; an unfinished export is cancelled and its spool removed, a completed one stays for resume. */
  fun release(producerRef: String) {
    val job = jobs.remove(producerRef) ?: return
    // Read before stop, as it decides both whether an error is recorded and whether the spool is
    // discarded.
    val completed = job.spool.snapshot().state == GlimSpoolState.PRODUCER_DONE
    if (!completed && job.terminalError == null) job.terminalError = IOException("media-v2-released")
    stop(job)
    if (!completed) runCatching { engine.discard(job.spool.sessionId) }
  }

  /**
   * Removes the producer if still registered and discards the completed spools of the given
   * sessions together with its own.
   */
  suspend fun commitSource(producerRef: String, sessions: Set<String>) {
    val job = jobs.remove(producerRef)
    job?.let(::stop)
    (sessions + listOfNotNull(job?.spool?.sessionId)).forEach { engine.discardCompleted(it) }
  }

  /**
   * The export's source is aborted before the job is stopped and its spool discarded; an unknown
   * ref throws instead of returning quietly.
   */
  suspend fun abortSource(producerRef: String) {
    val job = jobs.remove(producerRef) ?: throw IOException("media-v2-producer")
    if (job.terminalError == null) job.terminalError = IOException("media-v2-aborted")
    job.export?.abortSource()
    stop(job)
    engine.discard(job.spool.sessionId)
  }

  /**
   * Totals of the finished spool only; while it is still producing this throws
   * media-v2-producer-pending.
   */
  fun groupResult(producerRef: String): Map<String, Any?> {
    val snapshot = job(producerRef).spool.snapshot()
    if (snapshot.state != GlimSpoolState.PRODUCER_DONE) throw IOException("media-v2-producer-pending")
    return result(snapshot)
  }

  /**
   * Reads metadata of any record already in the spool, whether or not it was sealed or
   * acknowledged, without touching the cursor.
   */
  fun groupFragment(producerRef: String, index: Int): Map<String, Any?> {
    val record = job(producerRef).spool.snapshot().records.getOrNull(index) ?: throw IOException("media-v2-fragment")
    return mapOf(
      "index" to record.index,
      "kind" to if (record.kind == GlimMediaSegmentKind.INIT) "init" else "media",
      "clearBytes" to record.clearBytes.toDouble(),
      "clearDigest" to record.sha256.toHex(),
    )
  }

  /** Throws once the job is over; encoders and decoders check it before each codec they make. */
  fun checkActive(job: Job) {
    if (job.finished || job.terminalError != null || closed) throw IOException("media-v2-producer-stopped")
  }

  /** The export has ended (completed or failed): wakes whatever waits for a segment. */
  fun finish(job: Job) {
    // Set before signalling, so a next woken by the signal sees the job as finished and stops
    // waiting.
    job.finished = true
    job.export?.signalFragment()
    // Clearing the transformer is posted because that field is only used on the main looper.
    main.post { job.transformer = null }
  }

  @Volatile private var closed = false

  override fun close() {
    // Set first, so create and resume refuse and checkActive throws from here on; spools are not
    // discarded, only jobs stopped and forgotten.
    closed = true
    jobs.values.forEach { job ->
      if (job.terminalError == null) job.terminalError = IOException("media-v2-closed")
      stop(job)
    }
    jobs.clear()
  }

  /**
   * Acts only on a live export: a resumed job or one already finished is left as it is.
   */
  private fun stop(job: Job) {
    job.export?.let { export ->
      if (!job.finished) {
        export.cancelProducer()
        // The muxer flushes into the closed stream as media3 cancels; the job already holds its own error.
        main.post { runCatching { job.transformer?.cancel() } }
        finish(job)
      }
    }
  }

  private fun result(snapshot: GlimSpoolSnapshot): Map<String, Any?> = mapOf(
    "segments" to snapshot.records.size,
    "bytes" to snapshot.producedBytes.toDouble(),
    "digest" to snapshot.finalSha256?.toHex(),
  )

  private fun job(producerRef: String): Job = jobs[producerRef] ?: throw IOException("media-v2-producer")

  /**
   * 16 bytes from SecureRandom, hex-encoded, serve as the producer ref.
   */
  private fun token(): String = ByteArray(16).also(SecureRandom()::nextBytes).toHex()

  /** The largest size within the profile's edges, keeping the aspect ratio, in even pixels. */
  private fun target(width: Int, height: Int, options: GlimMediaV2ProducerOptions): Pair<Int, Int> {
    val landscape = width >= height
    val long = if (landscape) width else height
    val short = if (landscape) height else width
    // A 1920x1080 source under 720p (1280 and 720) gives scale min(1, 0.667, 0.667); even makes
    // 640*2 = 1280 and 360*2 = 720. A portrait 1080x1920 source yields 720x1280 the same way.
    val scale = minOf(1.0, options.maxEdge.toDouble() / long, options.maxShortEdge.toDouble() / short)
    fun even(value: Int) = (value * scale / 2).roundToInt().coerceAtLeast(1) * 2
    // When no edge is over its limit the source size passes through unchanged.
    return if (scale == 1.0) width to height else even(width) to even(height)
  }

  /** The source's tracks and sample table, read with media3's MP4 extractor; other containers are left unknown. */
  private fun probe(source: GlimSegmentedSource): Facts {
    val channel = FileInputStream(source.descriptor.fileDescriptor).channel
    val tracks = LinkedHashMap<Int, ProbeTrack>()
    var durationUs = C.TIME_UNSET
    val extractor: Extractor = Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED)
    // Only the first 64 bytes, read at position 0, decide whether the extractor runs; otherwise no
    // tracks are found and the probe throws media-v2-source-video below.
    val mp4 = ByteArray(64).let { header ->
      val read = channel.read(ByteBuffer.wrap(header), 0L)
      read > 0 && SvoiChatVideoFormat.mp4(header.copyOf(read))
    }
    if (mp4) {
      extractor.init(object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = tracks.getOrPut(id) { ProbeTrack() }
        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) {
          durationUs = seekMap.durationUs
        }
      })
      val position = PositionHolder()
      // The bounds span the whole file, so the loop runs until the extractor reports end of input.
      var input = DefaultExtractorInput(ChannelReader(channel, 0L), 0L, source.sizeBytes)
      while (true) {
        val result = extractor.read(input, position)
        if (result == Extractor.RESULT_END_OF_INPUT) break
        // On a seek request the extractor continues from a fresh input at the requested offset.
        if (result == Extractor.RESULT_SEEK) input = DefaultExtractorInput(ChannelReader(channel, position.position), position.position, source.sizeBytes)
      }
    }
    val video = tracks.values.filter { MimeTypes.isVideo(it.format?.sampleMimeType) }
    val audio = tracks.values.filter { MimeTypes.isAudio(it.format?.sampleMimeType) }
    val first = video.firstOrNull()?.format ?: throw IOException("media-v2-source-video")
    val rotated = first.rotationDegrees % 180 != 0
    // The seek map's duration wins when it is set; otherwise the longest track end is used, then
    // microseconds become milliseconds.
    val durationMs = (durationUs.takeIf { it != C.TIME_UNSET } ?: tracks.values.maxOf { it.endUs() }) / 1000
    if (durationMs <= 0) throw IOException("media-v2-source-duration")
    val videoTrack = video.first()
    // Key-frame timestamps; with the end of the track they bound each span a fragment can cover,
    // e.g. keys at 0 and 2 000 000 and end at 4 000 000 give 2 000 ms spans.
    val keys = videoTrack.times.indices.filter { videoTrack.keys[it] }.map { videoTrack.times[it] }
    val bounds = keys + videoTrack.endUs()
    // Samples of every track, as time and size, so the fragment byte estimate counts audio as well
    // as video.
    val all = tracks.values.flatMap { track -> track.times.indices.map { track.times[it] to track.sizes[it] } }
    val audioFormat = audio.firstOrNull()?.format
    val compatibleAvc = SvoiChatVideoFormat.avc(first.initializationData.fold(ByteArray(0)) { a, b -> a + b })
    val encoding = GlimMediaV2SourceEncodingFacts(
      videoTracks = video.size,
      audioTracks = audio.size,
      otherTracks = tracks.size - video.size - audio.size,
      videoMime = first.sampleMimeType,
      audioMime = audioFormat?.sampleMimeType,
      compatibleAvc = compatibleAvc,
      compatibleAacLc = SvoiChatVideoFormat.aacLc(audioFormat?.initializationData?.firstOrNull()),
      frameRate = videoTrack.times.takeIf { it.size > 1 }?.let { (it.size - 1) * 1_000_000.0 / (it.last() - it.first()) },
      videoBitrate = videoTrack.bitrate(durationMs),
      audioBitrate = audio.firstOrNull()?.bitrate(durationMs),
      keyFrameIntervalMs = bounds.zipWithNext { a, b -> (b - a) / 1000 }.maxOrNull(),
      sampleTableVerified = mp4 && tracks.values.all { it.times.isNotEmpty() },
      maxFragmentBytes = bounds.zipWithNext { a, b -> all.filter { it.first in a until b }.sumOf { it.second.toLong() } }.maxOrNull(),
      hdr = if (compatibleAvc) first.colorInfo?.let { ColorInfo.isTransferHdr(it) } ?: false else null,
    )
    return Facts(
      audio.isNotEmpty(),
      if (rotated) first.height else first.width,
      if (rotated) first.width else first.height,
      durationMs,
      encoding,
    )
  }

  /** One track as the probe sees it: its format and each sample's time, size and key flag. */
  private class ProbeTrack : TrackOutput {
    var format: Format? = null
    val times = ArrayList<Long>()
    val sizes = ArrayList<Int>()
    val keys = ArrayList<Boolean>()
    private val scratch = ByteArray(65_536)

    /**
     * Last sample time plus the average gap: times 0, 40 000 and 80 000 give 120 000; with fewer
     * than two samples, the last time or 0.
     */
    fun endUs(): Long = if (times.size < 2) times.lastOrNull() ?: 0L else times.last() + (times.last() - times.first()) / (times.size - 1)

    /**
     * Bytes times 8 000 over milliseconds is bits per second: 1 250 000 bytes over 10 000 ms give
     * 1 000 000.
     */
    fun bitrate(durationMs: Long): Int = (sizes.sumOf { it.toLong() } * 8_000 / durationMs).toInt()

    override fun format(format: Format) {
      this.format = format
    }

    /**
     * Sample payloads are only skipped: at most 64 KiB are read into scratch per call, and the
     * extractor calls again for the rest of the sample.
     */
    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
      val read = input.read(scratch, 0, minOf(length, scratch.size))
      if (read == C.RESULT_END_OF_INPUT && !allowEndOfInput) throw java.io.EOFException()
      return read
    }

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
      times += timeUs
      sizes += size
      keys += flags and C.BUFFER_FLAG_KEY_FRAME != 0
    }
  }

  /**
   * Reads at its own offset with positional channel reads, so the channel's own position is never
   * moved.
   */
  private class ChannelReader(private val channel: java.nio.channels.FileChannel, private var position: Long) : DataReader {
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      // A zero-length request returns 0 at once rather than reaching the channel.
      if (length == 0) return 0
      val read = channel.read(ByteBuffer.wrap(buffer, offset, length), position)
      if (read < 0) return C.RESULT_END_OF_INPUT
      position += read
      return read
    }
  }
}

/** Every pending ordinal must lie in [0, cursor); the result is one below the chosen pending ordinal, or below the cursor. */
fun mediaV2ContiguousAcknowledgedThrough(cursor:Int, unacknowledged:Set<Int>):Int {
  require(cursor>=0 && unacknowledged.all { it in 0 until cursor }) { "media-v2-ack-prefix" }
  return (unacknowledged.lastOrNull() ?: cursor)-1
}

/** Every pending ordinal must lie in [0, cursor); retrying resumes at a pending ordinal, or at the cursor when none is pending. */
fun mediaV2RetryCursorAfterRelease(cursor:Int, unacknowledged:Set<Int>):Int {
  require(cursor>=0 && unacknowledged.all { it in 0 until cursor }) { "media-v2-retry-cursor" }
  // Same precondition; cursor 6 with {4, 2} in that order resumes at 2.
  return unacknowledged.lastOrNull() ?: cursor
}
