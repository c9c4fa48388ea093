/*
 * Checks the source size, then builds a bitrate plan from the duration and wire budget. It then
 * builds a fragment plan from the combined video and audio bitrate, and bundles all three into one
 * immutable plan. Out-of-range input fails in the first step that rejects it.
 */
package app.dalderen.media

data class GlimSegmentedAdmissionPlan(
    val sourceBytes: Long,
    val bitrate: GlimSegmentedBitratePlan,
    val fragments: GlimFragmentPlan,
) {
    companion object {
        fun create(
            sourceBytes: Long,
            durationMs: Long,
            wireMaximumBytes: Long = 104_857_600L,
            requestedVideoBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_VIDEO_BITRATE,
            requestedAudioBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_AUDIO_BITRATE,
        ): GlimSegmentedAdmissionPlan {
            // This runs before any bitrate work, so a bad source size fails first; its result is
            // not kept.
            GlimSegmentedMediaLimits.sourceBytes(sourceBytes)
            val bitrate = GlimSegmentedBitratePlan.create(
                durationMs = durationMs,
                wireMaximumBytes = wireMaximumBytes,
                requestedVideoBitrate = requestedVideoBitrate,
                requestedAudioBitrate = requestedAudioBitrate,
            )
            return GlimSegmentedAdmissionPlan(
                sourceBytes = sourceBytes,
                bitrate = bitrate,
                fragments = GlimFragmentPlan.forDuration(durationMs, bitrate.videoBitrate + bitrate.audioBitrate),
            )
        }
    }
}
