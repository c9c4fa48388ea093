/*
 * Probes videos held in the app's cache or no-backup storage and re-encodes them through media3's
 * Transformer on one private HandlerThread. encode and encodeChatWithFacts validate the input,
 * probe it and ask SvoiVideoPlan for a plan. They then suspend in export while begin builds and
 * starts the Transformer on that thread. The listener, the timeout message or a stop completes the
 * job's deferred result. Jobs are keyed by the caller's id, and the cancelled set both remembers
 * early cancels and serves as the lock under which ids are claimed. After export, the output's
 * size and, for chat plans, its profile are checked, and any failure deletes the output.
 */
package app.dalderen.media

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.EncoderCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Crop
import androidx.media3.effect.Presentation
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Reads the facts of a video (size, duration, codecs, bit rates) and re-encodes it into an H.264/AAC MP4 in the cache
 * with media3's Transformer: scaled to the plan, at most 24 frames per second, a centred square for round videos.
 * Each encode is a [Job] under an id that [cancel] can stop, bounded by the plan's time limit.
 */
@UnstableApi
class SvoiVideoEncoder {
  /**
   * Shared by the awaiting coroutine and the encoder thread, which is why the flags are volatile.
   * transformer is set in begin, and result takes only its first completion; later complete calls
   * are ignored.
   */
  class Job internal constructor(val id: String, val output: File, val timeoutMs: Long) {
    @Volatile var cancelled = false
    @Volatile var timedOut = false
    internal var transformer: Transformer? = null
    internal val result = CompletableDeferred<ExportResult>()
  }

  /**
   * width and height are already swapped for a 90 or 270 degree rotation; duration is in seconds.
   */
  private class Probe(
    val width: Int,
    val height: Int,
    val duration: Double,
    val video: Format,
    val audio: Format?,
    val compatibleMp4: Boolean,
  )

  /**
   * begin, the timeout messages and every stop run on this thread in posting order, and the
   * Transformer is built with its looper.
   */
  private val thread = HandlerThread("svoi-video-encoder").apply { start() }
  private val handler = Handler(thread.looper)
  private val jobs = ConcurrentHashMap<String, Job>()
  // Ids cancelled before their encode started; also guards the claiming of ids.
  private val cancelled = LinkedHashSet<String>()
  /**
   * Once set, no id can be claimed and checkDeadline fails every job with the cancellation
   * message.
   */
  @Volatile private var closed = false

  /**
   * Every figure comes back as a Double; bytes is the source file's length.
   */
  fun inspect(context: Context, uri: String, maxBytes: Long): Map<String, Double> {
    val input = input(context, uri, maxBytes)
    val probe = probe(input)
    return mapOf(
      "width" to probe.width.toDouble(),
      "height" to probe.height.toDouble(),
      "duration" to probe.duration,
      "bytes" to input.length().toDouble(),
    )
  }

  /** Facts the share policy weighs; a bit rate or frame rate the file does not tell is left out. */
  fun inspectChat(context: Context, uri: String, maxBytes: Long): Map<String, Any> {
    val probe = probe(input(context, uri, maxBytes))
    return buildMap {
      put("width", probe.width)
      put("height", probe.height)
      put("duration", probe.duration)
      put("hasAudio", probe.audio != null)
      put("compatibleMp4", probe.compatibleMp4)
      // media3 reports an unknown bit rate or frame rate as a negative value, so only positive
      // ones are added.
      probe.video.averageBitrate.takeIf { it > 0 }?.let { put("videoBitsPerSecond", it) }
      probe.video.frameRate.takeIf { it > 0 }?.let { put("frameRate", it.toDouble()) }
      probe.audio?.averageBitrate?.takeIf { it > 0 }?.let { put("audioBitsPerSecond", it) }
    }
  }

  suspend fun encode(
    context: Context,
    id: String,
    uri: String,
    edge: Int,
    shortEdge: Int,
    bitrate: Int,
    audioBitrate: Int,
    duration: Double,
    round: Boolean,
    inputMaxBytes: Long = SvoiVideoPlan.MAX_BYTES,
    outputMaxBytes: Long = SvoiVideoPlan.MAX_BYTES,
  ): String {
    // The byte limits are checked before the file is touched, so a bad policy fails without
    // probing.
    SvoiVideoPlan.validateByteLimits(round, inputMaxBytes, outputMaxBytes)
    val input = input(context, uri, inputMaxBytes)
    val probe = probe(input)
    val plan = SvoiVideoPlan.create(
      probe.width, probe.height, probe.duration, edge, shortEdge, bitrate, audioBitrate, duration, round, inputMaxBytes, outputMaxBytes,
    )
    // The plain encode does not report export facts, so its callback does nothing.
    return Uri.fromFile(export(context, id, input, plan) {}).toString()
  }

  suspend fun encodeChat(context: Context, id: String, uri: String, args: SvoiChatVideoArguments): String =
    encodeChatWithFacts(context, id, uri, args)["uri"] as String

  /** The chat video and what was asked and made: source geometry, the request and the export's own figures. */
  suspend fun encodeChatWithFacts(context: Context, id: String, uri: String, args: SvoiChatVideoArguments): Map<String, Any> {
    val input = input(context, uri, args.inputMaxBytes)
    val probe = probe(input)
    val plan = SvoiVideoPlan.createChat(probe.width, probe.height, probe.duration, args)
    // Filled by handleMetadata from export's callback, which runs only after every output check
    // has passed; the result stays an empty map while it is unset.
    val exported = Ref.ObjectRef<Map<*, *>>()
    val output = export(context, id, input, plan) { handleMetadata(exported, it) }
    return mapOf(
      "uri" to Uri.fromFile(output).toString(),
      "source" to SvoiVideoPreparationFacts.geometry(input.length(), probe.width, probe.height, probe.duration),
      "request" to SvoiVideoPreparationFacts.request(plan),
      "result" to (exported.element ?: emptyMap<String, Any>()),
    )
  }

  fun cancel(id: String) {
    // Ids that export would reject are ignored here without error.
    if (!ID.matches(id)) return
    synchronized(cancelled) {
      if (jobs.containsKey(id)) {
        // A registered job is stopped on the encoder thread, where its Transformer lives.
        handler.post(EncoderRunnable(this, id, 0))
      } else {
        // A cancel that overtakes its encode is kept a while, so the encode fails when it starts.
        cancelled.remove(id)
        // Removing and then adding moves a repeated id to the end, and LinkedHashSet keeps
        // insertion order, so when a 65th id arrives the oldest is dropped.
        cancelled.add(id)
        while (cancelled.size > 64) cancelled.remove(cancelled.first())
        handler.postDelayed(EncoderRunnable(this, id, 1), 30_000L)
      }
    }
  }

  /**
   * Sets closed under the lock that export claims ids with, so no id is claimed afterwards. It
   * posts a stop for each job still registered. quitSafely lets messages that are already due run
   * and drops delayed ones.
   */
  fun close() {
    synchronized(cancelled) {
      closed = true
      cancelled.clear()
      jobs.keys.forEach { handler.post(EncoderRunnable(this, it, 0)) }
    }
    thread.quitSafely()
  }

  private suspend fun export(context: Context, id: String, input: File, plan: SvoiVideoPlan, exported: (Map<String, Any>) -> Unit): File {
    // A malformed id is reported with the cancellation message.
    require(ID.matches(id)) { CANCELLED }
    // The millisecond time plus a random UUID without dashes gives each export its own cache file.
    val output = File(context.cacheDir, "glim-video-${System.currentTimeMillis()}-${UUID.randomUUID().toString().replace("-", "")}.mp4")
    val job = Job(id, output, if (plan.chat) SvoiVideoPlan.chatTimeoutMs(plan.durationLimit) else SvoiVideoPlan.TIMEOUT_MS)
    synchronized(cancelled) {
      // Claiming fails if the encoder is closed, if a cancel for this id came first, or if another
      // job holds the id. remove both tests for and consumes an early cancel. Each of these
      // failures reads as a cancellation.
      check(!closed && !cancelled.remove(id) && jobs.putIfAbsent(id, job) == null) { CANCELLED }
    }
    // Elapsed realtime keeps counting during deep sleep, while the timeout message below is
    // scheduled on uptimeMillis, which does not. checkDeadline therefore also catches a deadline
    // the message has not yet reached.
    val start = SystemClock.elapsedRealtime()
    try {
      handler.post { begin(context, job, input, plan, start) }
      // The job is the message token, so removeCallbacksAndMessages in finally drops this timeout
      // once the export ends.
      handler.postAtTime({ onTimeout(this, job) }, job, SystemClock.uptimeMillis() + job.timeoutMs)
      val result = try {
        job.result.await()
      } catch (error: CancellationException) {
        // The job leaves the table below before the encoder's thread runs, so it is stopped by itself.
        handler.post { stop(job) }
        throw error
      }
      // A result that arrives after a stop or after time ran out still fails here.
      checkDeadline(this, job, start)
      // An empty output fails with the size message too.
      require(output.length() in 1..plan.outputMaxBytes) { TOO_LARGE }
      // A chat video must come out as the profile it is sent as.
      check(!plan.chat || probe(output).compatibleMp4) { FAILED }
      exported(SvoiVideoPreparationFacts.exported(result))
      return output
    } catch (error: Throwable) {
      // Deletes the output on every failure, cancellation included, and rethrows the error
      // unchanged.
      handleEncodingError(output, error)
      throw error
    } finally {
      handler.removeCallbacksAndMessages(job)
      // Removes the entry only if it is still this job.
      jobs.remove(id, job)
    }
  }

  /** Builds and starts the Transformer on the encoder's thread; its outcome completes the job. */
  private fun begin(context: Context, job: Job, input: File, plan: SvoiVideoPlan, start: Long) {
    // Every setup failure completes the result, so export's await does not wait for the timeout.
    try {
      checkDeadline(this, job, start)
      // Handed to both factories; calling it throws once the job is closed, cancelled or out of
      // time.
      val active = { checkDeadline(this, job, start); Unit }
      // Scales each frame to fit within the plan's width and height, keeping its aspect ratio.
      val scale = Presentation.createForWidthAndHeight(plan.width, plan.height, Presentation.LAYOUT_SCALE_TO_FIT)
      val effects = ArrayList<Effect>()
      // Crop takes normalised coordinates from -1 to 1 and runs before the scale. For example, a
      // half-width of 0.5625 with half-height 1 keeps the middle 1080 of 1920 columns of a
      // landscape frame.
      if (plan.round) effects += Crop(-plan.cropHalfWidth, plan.cropHalfWidth, -plan.cropHalfHeight, plan.cropHalfHeight)
      if (plan.chat) effects += SvoiChatFrameScale(scale) else effects.addAll(listOf(scale, SvoiFrameDropEffect()))
      // Levels 30, 31 and 40 map to AVC 3, 3.1 and 4; any other value uses level 5.
      val level = when (plan.avcLevel) {
        30 -> CodecProfileLevel.AVCLevel3
        31 -> CodecProfileLevel.AVCLevel31
        40 -> CodecProfileLevel.AVCLevel4
        else -> CodecProfileLevel.AVCLevel5
      }
      val video = VideoEncoderSettings.Builder().setBitrate(plan.bitrate).setEncodingProfileLevel(CodecProfileLevel.AVCProfileHigh, level).build()
      val audio = AudioEncoderSettings.Builder().setBitrate(plan.audioBitrate).build()
      // With fallback enabled, the factory may change settings the device's encoder cannot meet.
      val requested = DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(video)
        .setRequestedAudioEncoderSettings(audio).setEnableFallback(true).build()
      // A constant bit rate keeps the size within the plan where the encoder can hold it; else the requested settings.
      val constant = DefaultEncoderFactory.Builder(context)
        .setRequestedVideoEncoderSettings(video.buildUpon().setBitrateMode(EncoderCapabilities.BITRATE_MODE_CBR).build())
        .setRequestedAudioEncoderSettings(audio).setEnableFallback(false).build()
      // Transformer must be used from the thread of its looper, which is why begin runs on the
      // encoder thread.
      val builder = Transformer.Builder(context)
        .setLooper(thread.looper)
        .setVideoMimeType(MimeTypes.VIDEO_H264)
        .setAudioMimeType(MimeTypes.AUDIO_AAC)
        .setEncoderFactory(SvoiChatEncoderFactory(constant, requested, active))
        .addListener(object : Transformer.Listener {
          override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            job.result.complete(exportResult)
          }

          override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
            // The export exception is kept as the cause under the failure message.
            job.result.completeExceptionally(IllegalStateException(FAILED, exportException))
          }
        })
      // The custom decoder factory is used only where SvoiChatDecoderFactory.enabled allows it for
      // this plan and Android version.
      if (SvoiChatDecoderFactory.enabled(plan.chat, Build.VERSION.SDK_INT)) {
        builder.setAssetLoaderFactory(DefaultAssetLoaderFactory(context, SvoiChatDecoderFactory(context, active), Clock.DEFAULT, null))
      }
      val transformer = builder.build()
      // Stored before start so that a later stop on this thread can cancel it. A stop that ran
      // before begin has already set cancelled, so the checkDeadline at the top throws.
      job.transformer = transformer
      // No audio processors are added, and the video effects apply in list order: crop first, then
      // scaling.
      val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input))).setEffects(Effects(emptyList(), effects)).build()
      transformer.start(item, job.output.path)
    } catch (error: Throwable) {
      job.result.completeExceptionally(error)
    }
  }

  companion object {
    /**
     * One to 160 letters, digits, underscores, dots or dashes.
     */
    private val ID = Regex("[A-Za-z0-9_.-]{1,160}")
    private const val CANCELLED = "Подготовка файла отменена. Файл не отправлен."
    private const val UNSUPPORTED = "Сжатие этого файла недоступно на этом устройстве. Файл не отправлен."
    private const val TOO_LARGE = "Файл превышает ограничения сжатия. Файл не отправлен."
    private const val FAILED = "Не удалось сжать файл. Файл не отправлен."

    /** Runs on the encoder's thread, where the Transformer lives. */
    @JvmStatic
    fun cancelJob(encoder: SvoiVideoEncoder, path: String) {
      // path is the job id; an unknown id does nothing.
      encoder.jobs[path]?.let(::stop)
    }

    private fun stop(job: Job) {
      // cancelled is set first, so the factories' deadline callback also throws from here on.
      job.cancelled = true
      job.transformer?.cancel()
      // A job stopped by its timeout reports the failure message instead of the cancellation
      // message.
      job.result.completeExceptionally(IllegalStateException(if (job.timedOut) FAILED else CANCELLED))
    }

    @JvmStatic
    fun removeCancelled(encoder: SvoiVideoEncoder, path: String) {
      synchronized(encoder.cancelled) { encoder.cancelled.remove(path) }
    }

    @JvmStatic
    fun onTimeout(encoder: SvoiVideoEncoder, job: Job) {
      // Set before stop so the result carries the failure message.
      job.timedOut = true
      stop(job)
    }

    /** Throws once the encoder is closed, the job cancelled or its time is up. */
    @JvmStatic
    fun checkDeadline(encoder: SvoiVideoEncoder, job: Job, start: Long): Any {
      // Closing or cancelling is tested before time, so a cancelled job reads as cancelled even if
      // it is also late.
      check(!encoder.closed && !job.cancelled) { CANCELLED }
      // For example, with timeoutMs 60000 and start 1000, a check at 61001 gives 60001, which is
      // more than 60000, so it throws.
      check(!job.timedOut && SystemClock.elapsedRealtime() - start <= job.timeoutMs) { FAILED }
      return Unit
    }

    @JvmStatic
    fun handleEncodingError(output: File, error: Throwable) {
      output.delete()
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun handleMetadata(target: Ref.ObjectRef<*>, metadata: Map<*, *>) {
      (target as Ref.ObjectRef<Map<*, *>>).element = metadata
    }

    /** A file of the app's cache or no-backup storage, 1 byte to maxBytes. */
    private fun input(context: Context, uri: String, maxBytes: Long): File {
      // maxBytes itself must lie between 1 and SvoiVideoPlan.MAX_CHAT_SOURCE_BYTES.
      require(maxBytes in 1..SvoiVideoPlan.MAX_CHAT_SOURCE_BYTES) { SvoiVideoPlan.INVALID_POLICY }
      val parsed = Uri.parse(uri)
      require(parsed.scheme == "file") { UNSUPPORTED }
      val file = File(requireNotNull(parsed.path)).canonicalFile
      // The files directory is not accepted here, unlike in gallery saving.
      val roots = listOf(context.cacheDir, context.noBackupFilesDir).map { it.canonicalPath + File.separator }
      require(file.isFile && roots.any { file.path.startsWith(it) } && file.length() in 1..maxBytes) { UNSUPPORTED }
      return file
    }

    /** Reads the container's header and track formats with media3's extractors; no frame is decoded. */
    private fun probe(file: File): Probe = RandomAccessFile(file, "r").use { source ->
      val reader = DataReader { buffer, offset, length ->
        source.read(buffer, offset, length).let { if (it < 0) C.RESULT_END_OF_INPUT else it }
      }
      // Seeks the file and gives the input that same starting position, so extractor positions
      // match file offsets.
      fun at(position: Long): DefaultExtractorInput {
        source.seek(position)
        return DefaultExtractorInput(reader, position, source.length())
      }
      // Each candidate sniffs its own fresh input from offset 0; a sniff that throws counts as no
      // match, and the first match in factory order wins.
      val extractor = DefaultExtractorsFactory().createExtractors().firstOrNull { candidate ->
        runCatching { candidate.sniff(at(0)) }.getOrDefault(false)
      } ?: throw IllegalArgumentException(UNSUPPORTED)
      val formats = ArrayList<Format>()
      var index: SeekMap? = null
      var tracksEnded = false
      extractor.init(object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = object : TrackOutput {
          override fun format(format: Format) {
            formats += format
          }

          // Sample bytes are read and discarded; the count read, or end of input, goes back to the
          // extractor.
          override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
            input.read(ByteArray(length), 0, length)

          override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)

          override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
        }

        override fun endTracks() {
          tracksEnded = true
        }

        override fun seekMap(seekMap: SeekMap) {
          index = seekMap
        }
      })
      var input = at(0)
      val position = PositionHolder()
      var reads = 0
      // Reads until the tracks are ended, a seek map exists and some format was seen, or until end
      // of input. A file that needs 100000 reads fails as unsupported.
      while (!(tracksEnded && index != null && formats.isNotEmpty())) {
        check(++reads < 100_000) { UNSUPPORTED }
        when (extractor.read(input, position)) {
          Extractor.RESULT_END_OF_INPUT -> break
          // The extractor asked to continue elsewhere, so reading resumes from a fresh input at
          // that offset.
          Extractor.RESULT_SEEK -> input = at(position.position)
        }
      }
      extractor.release()
      val video = formats.firstOrNull { MimeTypes.isVideo(it.sampleMimeType) } ?: throw IllegalArgumentException(UNSUPPORTED)
      val audio = formats.firstOrNull { MimeTypes.isAudio(it.sampleMimeType) }
      val durationUs = index?.durationUs ?: C.TIME_UNSET
      // Dimensions and duration must be known and positive, or the file counts as unsupported.
      require(video.width > 0 && video.height > 0 && durationUs != C.TIME_UNSET && durationUs > 0) { UNSUPPORTED }
      // For example, a 1920 by 1080 track rotated 90 degrees is reported as 1080 wide and 1920
      // high.
      val turned = video.rotationDegrees % 180 != 0
      // The first 64 bytes, or the whole file if it is shorter, feed the container check.
      val header = ByteArray(minOf(64L, source.length()).toInt()).also { source.seek(0); source.readFully(it) }
      // compatibleMp4 needs an MP4 header and H.264 video with an AVC config that passes
      // SvoiChatVideoFormat's checks. Audio must be absent, or AAC whose config passes the aacLc
      // check.
      Probe(
        width = if (turned) video.height else video.width,
        height = if (turned) video.width else video.height,
        duration = durationUs / 1_000_000.0,
        video = video,
        audio = audio,
        compatibleMp4 = SvoiChatVideoFormat.mp4(header) && video.sampleMimeType == MimeTypes.VIDEO_H264 &&
          SvoiChatVideoFormat.avc(video.initializationData.firstOrNull()) &&
          (audio == null || audio.sampleMimeType == MimeTypes.AUDIO_AAC && SvoiChatVideoFormat.aacLc(audio.initializationData.firstOrNull())),
      )
    }
  }
}
