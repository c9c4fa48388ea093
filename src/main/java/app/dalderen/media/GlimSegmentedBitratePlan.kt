/*
 * Splits a byte budget for a clip of known duration into a fixed reserve plus video and audio
 * bitrates. Requested rates are kept when they fit; otherwise they are scaled down. The result
 * reports the rounded-up wire size, whether quality dropped, and whether video reaches 16,000 bps.
 */
package app.dalderen.media

import java.math.BigInteger

data class GlimSegmentedBitratePlan(
    val durationMs: Long,
    val wireMaximumBytes: Long,
    val reserveBytes: Long,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val estimatedWireBytes: Long,
    val qualityReduced: Boolean,
    val encoderFeasible: Boolean,
) {
    /**
     * The constructor accepts a wider range than create, but every plan still needs a reserve
     * below the cap and a wire estimate between the reserve and the cap.
     */
    init {
        require(durationMs > 0 && wireMaximumBytes in 1 until 104_857_601 &&
            reserveBytes in 1 until wireMaximumBytes && videoBitrate >= 0 && audioBitrate >= 0 &&
            estimatedWireBytes in reserveBytes..wireMaximumBytes) { "bitrate-plan" }
    }

    companion object {
        fun create(
            durationMs: Long,
            wireMaximumBytes: Long = 104_857_600L,
            requestedVideoBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_VIDEO_BITRATE,
            requestedAudioBitrate: Int = GlimSegmentedMediaLimits.DEFAULT_AUDIO_BITRATE,
        ): GlimSegmentedBitratePlan {
            require(durationMs > 0 && wireMaximumBytes in 8_388_608L..104_857_600L &&
                requestedVideoBitrate in 1..5_000_000 &&
                requestedAudioBitrate in 0..192_000) { "bitrate-request" }
            // For 104,857,600 bytes the reserve is 5,242,880 (one twentieth); for 8,388,608 bytes
            // one twentieth is 419,430, so the 1,310,720 floor applies.
            val reserve = maxOf(wireMaximumBytes / 20, 1_310_720L)
            // With 99,614,720 usable bytes over 600,000 ms, this gives 796,917,760,000 / 600,000 =
            // 1,328,196 bps.
            val usableBitsPerSecond = ((wireMaximumBytes - reserve) * 8_000 / durationMs).coerceAtMost(Int.MAX_VALUE.toLong())
            var video: Long
            var audio: Long
            when {
                usableBitsPerSecond >= requestedVideoBitrate + requestedAudioBitrate -> {
                    video = requestedVideoBitrate.toLong()
                    audio = requestedAudioBitrate.toLong()
                }
                // This is reached only when the duration is long enough that the floor division
                // gives zero.
                usableBitsPerSecond <= 0 -> {
                    video = 0L
                    audio = 0L
                }
                else -> {
                    // Audio takes at most one eighth of the budget, with an 8,000 floor once the
                    // budget reaches 24,000 and audio is requested.
                    audio = minOf(requestedAudioBitrate.toLong(), usableBitsPerSecond / 8).let {
                        if (usableBitsPerSecond >= 24_000L && requestedAudioBitrate > 0) {
                            maxOf(8_000L, it)
                        } else it
                    }
                    video = usableBitsPerSecond - audio
                    // For example, a 20,000 budget gives audio 2,500 and video 17,500. A 30,000
                    // budget lifts audio to the floor of 8,000, leaving video 22,000. If video
                    // would fall under 16,000, the whole budget goes to video.
                    if (video < 16_000L) {
                        audio = 0L
                        video = usableBitsPerSecond
                    }
                }
            }
            // The bytes for bits times milliseconds are rounded up (adding 7,999 before dividing
            // by 8,000) in BigInteger. longValueExact and addExact throw instead of wrapping.
            val wire = Math.addExact(
                reserve,
                ((BigInteger.valueOf(video + audio) * BigInteger.valueOf(durationMs) +
                    BigInteger.valueOf(7_999L)) / BigInteger.valueOf(8_000L)).longValueExact(),
            )
            require(wire <= wireMaximumBytes) { "bitrate-budget" }
            return GlimSegmentedBitratePlan(
                durationMs = durationMs,
                wireMaximumBytes = wireMaximumBytes,
                reserveBytes = reserve,
                videoBitrate = video.toInt(),
                audioBitrate = audio.toInt(),
                estimatedWireBytes = wire,
                qualityReduced = video != requestedVideoBitrate.toLong() || audio != requestedAudioBitrate.toLong(),
                encoderFeasible = video >= 16_000L,
            )
        }
    }
}
