/*
 * Creates Media3 transformer decoders: audio always goes to a plain default factory, while video
 * passes through up to three steps. The first step is an optional software-first attempt. The
 * second is a factory that configures operating rate. The third is a one-time software fallback
 * after a hardware failure. Software factories come from softwareDecoderFactory, which builds a
 * selector limited to software-only H.264 decoders other than the one that failed. The
 * instance-wide fallbackUsed flag allows only one fallback per factory, and assertActive runs
 * before and between the steps, so a throw from it ends the call before the next codec is created.
 */
package app.dalderen.media

import android.content.Context
import android.media.metrics.LogSessionId
import android.view.Surface
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.transformer.Codec
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.ExportException
import java.util.ArrayList

/**
 * The internal constructor takes injected behaviour: softwareFactory may return null when no
 * software decoder applies, and hardwareFailure defaults to accepting any codec name, while the
 * public constructors pass knownHardwareDecoder.
 */
@UnstableApi
class SvoiChatDecoderFactory internal constructor(
    private val hinted: Codec.DecoderFactory,
    private val unchanged: Codec.DecoderFactory,
    private val softwareFactory: (Format, String) -> Codec.DecoderFactory?,
    private val preferSoftwareFirst: (Format) -> Boolean,
    private val assertActive: () -> Unit,
    private val hardwareFailure: (Format, String) -> Boolean = { _, _ -> true },
) : Codec.DecoderFactory {
    // Set when a fallback is taken and never cleared, so any later qualifying failure on this
    // instance is rethrown instead of falling back again.
    private var fallbackUsed = false

    // With preferSoftwareForShare false, preferSoftwareFirst always returns false, so only the
    // post-failure fallback can apply.
    constructor(context: Context, assertActive: () -> Unit) : this(
        context = context,
        preferSoftwareForShare = false,
        assertActive = assertActive,
    )

    // Software-first is chosen only when the flag is set and the best-ranked decoder for the
    // format carries the QTI_AVC_DECODER name.
    constructor(
        context: Context,
        preferSoftwareForShare: Boolean,
        assertActive: () -> Unit,
    ) : this(
        hinted = DefaultDecoderFactory.Builder(context).setShouldConfigureOperatingRate(true).build(),
        unchanged = DefaultDecoderFactory.Builder(context).build(),
        softwareFactory = { format, failedName ->
            softwareDecoderFactory(context, format, failedName)
        },
        preferSoftwareFirst = { format ->
            preferSoftwareForShare && primaryDecoderIsQtiAvc(context, format)
        },
        assertActive = assertActive,
        hardwareFailure = Companion::knownHardwareDecoder,
    )

    // Audio skips every fallback step.
    override fun createForAudioDecoding(format: Format, logSessionId: LogSessionId?): Codec {
        assertActive()
        return unchanged.createForAudioDecoding(format, logSessionId)
    }

    override fun createForVideoDecoding(
        format: Format,
        outputSurface: Surface,
        requestSdrToneMapping: Boolean,
        logSessionId: LogSessionId?,
    ): Codec {
        assertActive()
        // When software is preferred, QTI_AVC_DECODER is passed as the failed name, so that
        // decoder is excluded from the software candidates.
        val preferSoftware = preferSoftwareFirst(format)
        var softwarePreferenceFailed = false
        if (preferSoftware) {
            // A null factory (non-H.264 input, no candidates or a failed lookup) skips straight to
            // the hinted factory.
            softwareFactory(format, QTI_AVC_DECODER)?.let {
                assertActive()
                try { return it.createForVideoDecoding(format, outputSurface, requestSdrToneMapping, logSessionId) } catch (error: ExportException) {
                    // Only a decoder init failure (3001) moves on to the hinted factory; any other
                    // failure propagates.
                    if (error.errorCode != 3001) throw error
                    // Marks that software was already tried, so a later hinted failure is rethrown
                    // rather than retried in software.
                    softwarePreferenceFailed = true
                    assertActive()
                }
            }
        }
        try {
            return hinted.createForVideoDecoding(
                format,
                outputSurface,
                requestSdrToneMapping,
                logSessionId,
            )
        } catch (error: ExportException) {
            // Only decoder init or format failures (3001, 3003) can lead to a fallback, and only
            // for a video decoder whose codec name is known and that hardwareFailure accepts.
            val fallbackable =
                error.errorCode == 3001 || error.errorCode == 3003
            // codecInfo can be null, and then no fallback is possible.
            val diagnostic = error.codecInfo
            val failingCodec = diagnostic?.name
            if (
                softwarePreferenceFailed ||
                fallbackUsed ||
                !fallbackable ||
                diagnostic == null ||
                !diagnostic.isVideo ||
                !diagnostic.isDecoder ||
                failingCodec == null ||
                !hardwareFailure(format, failingCodec)
            ) {
                throw error
            }
            assertActive()
            // For example, if hinted throws 3003 for a hardware video decoder X, the software
            // factory excludes X. If nothing else qualifies it returns null, and the unchanged
            // factory (without operating rate configuration) is used instead.
            val fallback = softwareFactory(format, failingCodec)
            assertActive()
            // Set before the final create, so the flag stays set even if that create throws.
            fallbackUsed = true
            return (fallback ?: unchanged).createForVideoDecoding(
                format,
                outputSurface,
                requestSdrToneMapping,
                logSessionId,
            )
        }
    }

    companion object {
        /**
         * Requires chat to be true and an SDK level of at least 25.
         */
        fun enabled(chat: Boolean, sdk: Int): Boolean = chat && sdk >= 25

        /**
         * True only for the system-share role with video transcoding on, and only for one exact
         * manufacturer and model pair, compared ignoring case.
         */
        internal fun preferSoftwareForSystemShare(
            manufacturer: String,
            model: String,
            role: GlimMediaV2SourceRole,
            transcodeVideo: Boolean,
        ): Boolean =
            role == GlimMediaV2SourceRole.SYSTEM_SHARE &&
                transcodeVideo &&
                manufacturer.equals("OPPO", ignoreCase = true) &&
                model.equals("CPH2669", ignoreCase = true)

        internal fun softwareDecoderFactory(
            context: Context,
            format: Format,
            failedName: String,
            availableSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT,
        ): Codec.DecoderFactory? {
            if (format.sampleMimeType != MimeTypes.VIDEO_H264) return null
            // A throwing codec query gives null instead of propagating the error.
            val available = runCatching {
                availableSelector.getDecoderInfos(
                    MimeTypes.VIDEO_H264,
                    false,
                    false,
                )
            }.getOrNull() ?: return null
            // A candidate must be software-only, must not be the failed decoder, and must report
            // support for the format; a throwing support check counts as unsupported.
            val decoders = ArrayList(
                available.filter { decoder ->
                    decoder.softwareOnly &&
                        decoder.name != failedName &&
                        runCatching { decoder.isFormatSupported(context, format) }.getOrDefault(false)
                },
            )
            // No candidates means no factory, so the caller moves on to its next option.
            if (decoders.isEmpty()) return null
            // Offers only the filtered decoders, and only for plain H.264 requests.
            val selector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                if (
                    mimeType != MimeTypes.VIDEO_H264 ||
                    requiresSecureDecoder ||
                    requiresTunnelingDecoder
                ) emptyList() else decoders
            }
            return DefaultDecoderFactory.Builder(context).setMediaCodecSelector(selector).build()
        }

        /**
         * True only if a decoder listed under the sample MIME type or its alternative MIME type has
         * the failed name and is hardware accelerated. False if the lookup throws.
         */
        private fun knownHardwareDecoder(format: Format, failedName: String): Boolean =
            runCatching {
                // A null sampleMimeType makes the !! throw, and runCatching turns that into false.
                val all = MediaCodecUtil.getDecoderInfos(
                    format.sampleMimeType!!,
                    false,
                    false,
                ).plus(
                    MediaCodecUtil.getAlternativeCodecMimeType(format)?.let { MediaCodecUtil.getDecoderInfos(it, false, false) }
                        ?: emptyList(),
                )
                all.any { it.name == failedName && it.hardwareAccelerated }
            }.getOrDefault(false)

        /**
         * Non-H.264 formats and any lookup error both give false.
         */
        private fun primaryDecoderIsQtiAvc(context: Context, format: Format): Boolean = if (
            format.sampleMimeType != MimeTypes.VIDEO_H264
        ) {
            false
        } else {
            runCatching {
                val all = ArrayList(
                    MediaCodecUtil.getDecoderInfos(format.sampleMimeType!!, false, false)
                        .plus(
                            MediaCodecUtil.getAlternativeCodecMimeType(format)?.let {
                                MediaCodecUtil.getDecoderInfos(it, false, false)
                            } ?: emptyList(),
                        ),
                )
                // Checks the first entry after ordering by format support, not the first entry as
                // listed.
                MediaCodecUtil.getDecoderInfosSortedByFormatSupport(context, all, format).firstOrNull()?.name == QTI_AVC_DECODER
            }.getOrDefault(false)
        }

        private const val QTI_AVC_DECODER = "c2.qti.avc.decoder"
    }
}
