/*
 * Builds validated video transcoding plans from the source size, duration and caller-supplied
 * limits. `create` checks every input against fixed ranges and throws `IllegalArgumentException`
 * with one of the two messages below on failure. It then computes an even-sized output frame and,
 * for round video, a centred square crop. `createChat` reuses `create` for geometry and then swaps
 * in its own duration and byte limits. The companion also holds shared size caps, the frame rate
 * and timeout rules.
 */
package app.dalderen.media

import kotlin.math.floor

data class SvoiVideoPlan(
    val width: Int,
    val height: Int,
    val cropHalfWidth: Float,
    val cropHalfHeight: Float,
    val bitrate: Int,
    val audioBitrate: Int,
    val durationLimit: Double,
    val round: Boolean,
    val inputMaxBytes: Long = MAX_BYTES,
    val outputMaxBytes: Long = MAX_BYTES,
    val chat: Boolean = false,
) {
    // Lowest H.264 level whose macroblock limits fit the frame size at FRAME_RATE.
    val avcLevel: Int
        get() {
            // Each dimension is rounded up to whole 16-pixel macroblocks. For example, 1280x720
            // gives 80*45 = 3,600 blocks and 86,400 blocks per second at 24 fps, so the result is
            // 31. The H.264 level is returned times ten.
            val macroblocks = ((width + 15) / 16) * ((height + 15) / 16)
            return when {
                macroblocks <= 1_620 && macroblocks * FRAME_RATE <= 40_500 -> 30
                macroblocks <= 3_600 && macroblocks * FRAME_RATE <= 108_000 -> 31
                macroblocks <= 8_192 && macroblocks * FRAME_RATE <= 245_760 -> 40
                else -> 50
            }
        }

    companion object {
        const val MAX_BYTES = 20L * 1_024L * 1_024L

        const val MAX_VIDEO_BYTES = 100L * 1_024L * 1_024L

        const val MAX_CHAT_SOURCE_BYTES = 2L * 1_024L * 1_024L * 1_024L

        const val INVALID_POLICY = "Настройки сжатия некорректны. Файл не отправлен."

        const val INVALID_DURATION = "Видео превышает допустимую длительность."

        const val FRAME_RATE = 24

        const val TIMEOUT_MS = 100_000L

        fun chatTimeoutMs(duration: Double): Long {
            require(duration.isFinite() && duration > 0.0) { INVALID_POLICY }
            // The timeout is 1.5 ms per second of video plus 120 s, clamped to 180–900 s. For
            // example, 60 s gives 210,000 ms, 10 s is raised to 180,000 ms and 600 s is capped at
            // 900,000 ms.
            return minOf(900_000.0, maxOf(180_000.0, duration * 1_500.0 + 120_000.0)).toLong()
        }

        fun create(
            inputWidth: Int,
            inputHeight: Int,
            duration: Double,
            edge: Int,
            shortEdge: Int,
            bitrate: Int,
            audioBitrate: Int,
            durationLimit: Double,
            round: Boolean,
            inputMaxBytes: Long = MAX_BYTES,
            outputMaxBytes: Long = MAX_BYTES,
        ): SvoiVideoPlan {
            validateByteLimits(round, inputMaxBytes, outputMaxBytes)
            require(durationLimit.isFinite() && durationLimit in 0.1..60.0) { INVALID_POLICY }
            // A source up to 0.15 s longer than the limit is still accepted, so a 60 s limit
            // admits 60.15 s.
            require(duration.isFinite() && duration > 0.0 && duration <= durationLimit + 0.15) { INVALID_DURATION }
            // The source must be at most 8,294,400 pixels. Edge limits are 64–1920 inclusive,
            // video bitrate 64,000–5,000,000 and audio bitrate 16,000–192,000.
            require(
                inputWidth >= 2 &&
                    inputHeight >= 2 &&
                    inputWidth.toLong() * inputHeight <= 8_294_400L &&
                    edge in 64..<1_921 &&
                    shortEdge in 64..<1_921 &&
                    bitrate in 64_000..<5_000_001 &&
                    audioBitrate in 16_000..<192_001,
            ) { INVALID_POLICY }
            // For round video the source is cropped to a square of the shorter side before
            // scaling.
            val side = minOf(inputWidth, inputHeight)
            val sourceWidth = if (round) side else inputWidth
            val sourceHeight = if (round) side else inputHeight
            // Output is never upscaled. The scale is the smallest of 1, the long-edge fit and the
            // short-edge fit.
            val scale = minOf(
                1.0,
                edge.toDouble() / maxOf(sourceWidth, sourceHeight),
                shortEdge.toDouble() / minOf(sourceWidth, sourceHeight),
            )
            // Sizes are floored to even numbers of at least 2. For example, 1001x601 at scale 1
            // becomes 1000x600. For round 1000x800 with both edges at 400, the scale is 0.5, the
            // output is 400x400 and the crop halves are 0.8 and 1.0.
            return SvoiVideoPlan(
                width = maxOf(2, floor(sourceWidth * scale / 2.0).toInt() * 2),
                height = maxOf(2, floor(sourceHeight * scale / 2.0).toInt() * 2),
                cropHalfWidth = if (round) side.toFloat() / inputWidth else 1f,
                cropHalfHeight = if (round) side.toFloat() / inputHeight else 1f,
                bitrate = bitrate,
                audioBitrate = audioBitrate,
                durationLimit = durationLimit,
                round = round,
                inputMaxBytes = inputMaxBytes,
                outputMaxBytes = outputMaxBytes,
            )
        }

        fun createChat(
            inputWidth: Int,
            inputHeight: Int,
            duration: Double,
            args: SvoiChatVideoArguments,
        ): SvoiVideoPlan {
            require(duration.isFinite() && duration > 0.0) { INVALID_DURATION }
            // A fixed 1 s duration and limit let `create` check geometry and bitrates without the
            // 60 s duration cap. The real duration is stored as `durationLimit` afterwards.
            val plan = create(
                inputWidth = inputWidth,
                inputHeight = inputHeight,
                duration = 1.0,
                edge = args.edge,
                shortEdge = args.shortEdge,
                bitrate = args.bitrate,
                audioBitrate = args.audioBitrate,
                durationLimit = 1.0,
                round = false,
            )
            return plan.copy(
                durationLimit = duration,
                inputMaxBytes = args.inputMaxBytes,
                outputMaxBytes = args.outputMaxBytes,
                chat = true,
            )
        }

        fun validateByteLimits(
            round: Boolean,
            inputMaxBytes: Long,
            outputMaxBytes: Long,
        ) {
            // Both limits must lie in 1 byte to 100 MiB. Round plans are further held to 20 MiB
            // each.
            require(inputMaxBytes in 1..<(MAX_VIDEO_BYTES + 1)) { INVALID_POLICY }
            require(outputMaxBytes in 1..<(MAX_VIDEO_BYTES + 1)) { INVALID_POLICY }
            require(
                round.not() ||
                    (
                        inputMaxBytes <= MAX_BYTES &&
                            outputMaxBytes <= MAX_BYTES
                        ),
            ) { INVALID_POLICY }
        }
    }
}
