/*
 * Decides whether a source video can be remuxed as it is or must be transcoded. It also holds the
 * range checks for bitrates, output size and seekability. decide validates its inputs, works out
 * whether audio would need re-encoding, and then runs ordered checks. It returns TRANSCODE with
 * the first failing reason, or REMUX with PASSTHROUGH when every check passes.
 * shouldInspectSampleTable reports whether a TRANSCODE decision rested on unknown values rather
 * than out-of-range ones.
 */
package app.dalderen.media

import android.media.MediaFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object GlimMediaV2PreparationPolicy {
    private const val FRAME_RATE = 24.0
    private const val FRAME_RATE_TOLERANCE = 0.1
    private const val REMUX_MIN_OVERHEAD_BYTES = 1L shl 20
    private const val REMUX_OVERHEAD_DIVISOR = 20L
    private const val FRAGMENT_OVERHEAD_BYTES = 64L * 1024L

    fun decide(
        sourceBytes: Long,
        durationMs: Long,
        width: Int,
        height: Int,
        targetWidth: Int,
        targetHeight: Int,
        bitrate: GlimSegmentedBitratePlan,
        fragmentDurationMs: Long,
        source: GlimMediaV2SourceEncodingFacts,
    ): GlimMediaV2PreparationDecision {
        GlimSegmentedMediaLimits.sourceBytes(sourceBytes)
        require(
            durationMs > 0L &&
                width >= 2 &&
                height >= 2 &&
                targetWidth >= 2 &&
                targetHeight >= 2 &&
                fragmentDurationMs in 500L..<9_223_372_036_854_776L,
        ) {
            "media-v2-policy"
        }
        // Audio needs re-encoding unless its only track is a verified AAC-LC stream with a known,
        // positive bitrate within the plan. Every TRANSCODE decision carries this flag, while
        // REMUX always reports false.
        val transcodeAudio = source.audioTracks > 0 && (
            !source.sampleTableVerified ||
            source.audioTracks != 1 ||
            source.audioMime != "audio/mp4a-latm" ||
            !source.compatibleAacLc ||
            source.audioBitrate == null ||
            source.audioBitrate <= 0 ||
            source.audioBitrate > bitrate.audioBitrate
        )
        // The checks run in a fixed order, so the reason names only the first failure. For
        // example, a source with extra tracks that is also HDR reports TRACKS.
        if (source.videoTracks != 1 || source.audioTracks !in 0..1 || source.otherTracks != 0) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.TRACKS, transcodeAudio)
        }
        if (source.videoMime != MediaFormat.MIMETYPE_VIDEO_AVC || !source.compatibleAvc) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.CODEC, transcodeAudio)
        }
        if (source.audioTracks == 1 && (source.audioMime != MediaFormat.MIMETYPE_AUDIO_AAC || !source.compatibleAacLc)) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.CODEC, transcodeAudio)
        }
        // An unknown HDR value (null) is treated the same as HDR.
        if (source.hdr != false) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.HDR, transcodeAudio)
        }
        if (width != targetWidth || height != targetHeight) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.GEOMETRY, transcodeAudio)
        }
        val frameRate = source.frameRate
        // A null, infinite or NaN rate fails. A finite rate passes within 0.1 of 24, so 23.95
        // passes and 23.8 fails.
        if (frameRate?.isFinite() != true || abs(frameRate - FRAME_RATE) > FRAME_RATE_TOLERANCE) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.FRAME_RATE, transcodeAudio)
        }
        val video = source.videoBitrate
        // With no audio track the audio bitrate counts as 0, which always passes the range check
        // below.
        val audio = if (source.audioTracks == 0) 0 else source.audioBitrate
        if (video == null || video <= 0 || video > bitrate.videoBitrate || audio == null || audio !in 0..bitrate.audioBitrate) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.BITRATE, transcodeAudio)
        }
        val fragment = source.keyFrameIntervalMs
        val maxFragment = source.maxFragmentBytes
        // Keyframe spacing must come from a verified sample table and be at most one fragment
        // duration. The largest fragment must be positive and within the fixed byte bound.
        val lexicalKeyframesKnown = source.sampleTableVerified && fragment != null && fragment in 1L..fragmentDurationMs
        val fragmentFits = lexicalKeyframesKnown &&
            maxFragment != null &&
            maxFragment in 1L..491_512L
        if (!fragmentFits) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.KEYFRAME, transcodeAudio)
        }
        // The wrapper allowance is 1/20 of the source, but at least 1 MiB. For example, 40,000,000
        // source bytes gives a 2,000,000 budget, so with a 50,000,000 wire maximum the source may
        // be at most 48,000,000 bytes. minOf keeps the limit at 0 rather than negative when the
        // budget exceeds the maximum.
        val wrapperBudget = max(REMUX_MIN_OVERHEAD_BYTES, sourceBytes / REMUX_OVERHEAD_DIVISOR)
        if (sourceBytes > bitrate.wireMaximumBytes - minOf(wrapperBudget, bitrate.wireMaximumBytes)) {
            return GlimMediaV2PreparationDecision(GlimMediaV2PreparationMode.TRANSCODE, GlimMediaV2PreparationReason.OUTPUT_BUDGET, transcodeAudio)
        }
        return GlimMediaV2PreparationDecision(
            mode = GlimMediaV2PreparationMode.REMUX,
            reason = GlimMediaV2PreparationReason.PASSTHROUGH,
            transcodeAudio = false,
        )
    }

    fun requestedVideoBitrate(profile: String, width: Int, height: Int, requested: Int): Int {
        require(profile in setOf("480p", "720p", "1080p") && width >= 2 && height >= 2 && requested in 64_000..<5_000_001) { "media-v2-policy" }
        // The 900,000 cap applies only to 720p requests whose frame fits 854 by 480 in either
        // orientation. For example, 480x854 at 2,000,000 returns 900,000.
        return if (profile == "720p" && max(width, height) <= 854 && min(width, height) <= 480) {
            minOf(requested, 900_000)
        } else {
            requested
        }
    }

    fun requireAudioBitrate(hasAudio: Boolean, plannedBitrate: Int): Int {
        // A zero bitrate is allowed only when there is no audio; with audio the floor is 8,000.
        require(plannedBitrate >= 0 && (!hasAudio || plannedBitrate >= 8_000)) {
            "media-v2-audio-bitrate"
        }
        return plannedBitrate
    }

    fun requireOutputBytes(actualBytes: Long, outputMaximumBytes: Long): Long {
        // Both the maximum and the actual size must be positive, so an empty output fails, as does
        // any output above the maximum.
        require(
            outputMaximumBytes in 1L..104_857_600L &&
                actualBytes in 1L..outputMaximumBytes,
        ) {
            "media-v2-output-budget"
        }
        return actualBytes
    }

    fun requireStableSource(seekable: Boolean) {
        require(seekable) { "media-v2-source-seekable" }
    }

    fun shouldInspectSampleTable(
        decision: GlimMediaV2PreparationDecision,
        source: GlimMediaV2SourceEncodingFacts,
    ): Boolean = when (decision.reason) {
        // True for every keyframe failure, and for frame-rate or bitrate failures only when the
        // deciding value was null rather than out of range.
        GlimMediaV2PreparationReason.KEYFRAME -> true
        GlimMediaV2PreparationReason.FRAME_RATE -> source.frameRate == null
        GlimMediaV2PreparationReason.BITRATE -> source.videoBitrate == null || source.audioTracks > 0 && source.audioBitrate == null
        else -> false
    }
}
