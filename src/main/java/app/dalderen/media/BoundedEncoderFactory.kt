/*
 * Supplies Media3 Transformer encoders for one producer job and refuses work once the coordinator
 * reports the job inactive. Audio requests go straight to the shared DefaultEncoderFactory. Every
 * video format is forced to 24 fps. The first video request builds a list of single-codec
 * factories, with hardware encoders first, fallback off, and a CBR variant ahead of the requested
 * settings where the encoder supports it. That list is wrapped in an SvoiChatEncoderFactory, which
 * is cached and reused for later video requests.
 */
package app.dalderen.media

import android.media.MediaCodecInfo
import android.media.metrics.LogSessionId
import android.os.Build
import androidx.media3.common.Format
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EncoderSelector
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList

class BoundedEncoderFactory(
    private val job: GlimMediaV2ProducerCoordinator.Job,
    private val transcodeVideo: Boolean,
    private val coordinator: GlimMediaV2ProducerCoordinator,
    private val encoders: DefaultEncoderFactory,
    private val videoSettings: VideoEncoderSettings,
) : Codec.EncoderFactory {
    /**
     * Built by the first video request that finds encoders, then reused for every later one.
     */
    private var chatVideoFactory: SvoiChatEncoderFactory? = null

    override fun audioNeedsEncoding(): Boolean = job.decision.transcodeAudio

    override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        coordinator.checkActive(job)
        return encoders.createForAudioEncoding(format, logSessionId)
    }

    override fun createForVideoEncoding(format: Format, logSessionId: LogSessionId?): Codec {
        coordinator.checkActive(job)
        // Every video encoder is asked for 24 fps, whatever the input rate was.
        val chatFormat = format.buildUpon().setFrameRate(24f).build()
        chatVideoFactory?.let { return it.createForVideoEncoding(chatFormat, logSessionId) }
        // With no MIME type or no selectable encoder, the shared factory handles the request and
        // nothing is cached.
        val mime = chatFormat.sampleMimeType ?: return encoders.createForVideoEncoding(chatFormat, logSessionId)
        val supported = EncoderSelector.DEFAULT.selectEncoderInfos(mime)
        if (supported.isEmpty()) return encoders.createForVideoEncoding(chatFormat, logSessionId)
        // Hardware encoders first; otherwise the selector's order is kept.
        val ordered = supported.let {
            // isHardwareAccelerated exists only from API 29, so older devices keep the selector's
            // order. The index tie-break keeps the sort stable among equals.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) it else it.withIndex()
                .sortedWith(compareByDescending<IndexedValue<MediaCodecInfo>> { value -> value.value.isHardwareAccelerated }.thenBy { value -> value.index })
                .map { indexed -> indexed.value }
        }
        // Each encoder yields one or two factories. For example, a hardware H with CBR and a
        // software S without gives H-CBR, H-requested, S-requested.
        val factories = ArrayList<DefaultEncoderFactory>(ordered.size * 2)
        ordered.forEach { codec ->
            val policy = ImmutableList.of(codec)
            // Where the encoder supports CBR, a CBR attempt comes before the requested settings.
            val cbrSupported = runCatching { codec.getCapabilitiesForType(mime).encoderCapabilities?.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR) == true }.getOrDefault(false)
            // cbrSupported is false when the capability lookup throws, so such an encoder gets
            // only the requested-settings factory.
            if (cbrSupported) factories += DefaultEncoderFactory.Builder(coordinator.context).setVideoEncoderSelector { policy }.setEnableFallback(false).setRequestedVideoEncoderSettings(videoSettings.buildUpon().setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR).build()).build()
            factories += DefaultEncoderFactory.Builder(coordinator.context).setVideoEncoderSelector { policy }.setEnableFallback(false).setRequestedVideoEncoderSettings(videoSettings).build()
        }
        // The wrapper receives the ordered list, the shared factory and a job-active check.
        val factory = SvoiChatEncoderFactory(factories, encoders) { coordinator.checkActive(job) }
        chatVideoFactory = factory
        return factory.createForVideoEncoding(chatFormat, logSessionId)
    }

    override fun videoNeedsEncoding(): Boolean = transcodeVideo
}
