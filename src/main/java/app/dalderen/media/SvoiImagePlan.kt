package app.dalderen.media

import kotlin.math.abs
import kotlin.math.floor

/**
 * Validated image-compression policy.
 *
 * @property mime Image MIME type of the source.
 * @property edge Maximum width or height in pixels; encoders fit the image without upscaling.
 * @property pixels Maximum decoded pixel budget, independent of the compressed byte cap.
 * @property quality JPEG, WebP, or HEIC quality expressed as `10..95`.
 * @property inputMaxBytes Largest source file that may be accepted.
 * @property outputMaxBytes Largest result that may be persisted.
 */
data class SvoiImagePlan(
    val mime: String,
    val edge: Int,
    val pixels: Long,
    val quality: Int,
    val inputMaxBytes: Long,
    val outputMaxBytes: Long,
) {
    /**
     * Calculates the target bounds while enforcing the decoded-pixel budget.
     *
     * @throws IllegalArgumentException if source dimensions are non-positive or
     * their product exceeds the plan.
     */
    fun fit(width: Int, height: Int): Pair<Int, Int> {
        // The product is taken in Long because two Int dimensions can overflow Int; 50000 × 50000
        // = 2.5e9 would wrap.
        require(
            width > 0 &&
                height > 0 &&
                width.toLong() * height.toLong() <= pixels,
        ) { INVALID }
        // The scale is capped at 1.0, so images are never upscaled; 4000×3000 with edge 1920 gives
        // scale 0.48 and 1920×1440.
        val scale = minOf(1.0, edge.toDouble() / maxOf(width, height))
        // Very thin images can floor to 0, so each side is clamped to at least 1; 10000×1 with
        // edge 64 gives 64×1.
        val outputWidth = maxOf(1, floor(width * scale).toInt())
        val outputHeight = maxOf(1, floor(height * scale).toInt())
        return outputWidth to outputHeight
    }

    /**
     * Returns true when the original should be kept instead of the compressed
     * result: the source is not HEIC/HEIF, compression did not make it smaller,
     * the source fits the output byte cap and the given bounds fit the edge limit.
     */
    fun retainOriginal(
        inputBytes: Long,
        outputBytes: Long,
        width: Int,
        height: Int,
    ): Boolean = mime != "image/heic" && mime != "image/heif" &&
        outputBytes >= inputBytes &&
        inputBytes <= outputMaxBytes &&
        maxOf(width, height) <= edge

    companion object {
        /** 20 MiB. */
        const val MAX_BYTES: Long = 20L * 1024L * 1024L

        const val INVALID: String = "Настройки сжатия некорректны. Файл не отправлен."

        const val UNSUPPORTED: String =
            "Сжатие этого файла недоступно на этом устройстве. Файл не отправлен."

        /**
         * Accepts only the closed, fixed-key options map.
         * Non-integral values for integer settings are rejected.
         */
        fun parse(options: Map<String, Any?>): SvoiImagePlan {
            // Key sets must match exactly, so any missing or extra key is rejected.
            require(options.keys == setOf(
                "mime",
                "maxEdge",
                "maxPixels",
                "quality",
                "inputMaxBytes",
                "outputMaxBytes",
            )) { INVALID }
            // A non-string or absent mime becomes null, fails the list check with UNSUPPORTED, and
            // so cannot reach checkNotNull.
            val mime = options["mime"] as? String
            require(
                mime in listOf(
                    "image/jpeg",
                    "image/png",
                    "image/gif",
                    "image/webp",
                    "image/heic",
                    "image/heif",
                ),
            ) { UNSUPPORTED }
            val quality = parseNumber(options, "quality")
            // Quality arrives as a fraction from 0.1 to 0.95 and is scaled to 10..95 below, with
            // toInt truncating.
            require(quality >= .1 && quality <= .95) { INVALID }
            return SvoiImagePlan(
                mime = checkNotNull(mime),
                edge = parseInteger(options, "maxEdge", 64L, 3840L).toInt(),
                pixels = parseInteger(options, "maxPixels", 4096L, 25000000L),
                quality = (quality * 100).toInt(),
                inputMaxBytes = parseInteger(
                    options,
                    "inputMaxBytes",
                    1L,
                    MAX_BYTES,
                ),
                outputMaxBytes = parseInteger(
                    options,
                    "outputMaxBytes",
                    1L,
                    MAX_BYTES,
                ),
            )
        }

        private fun parseInteger(
            options: Map<String, Any?>,
            key: String,
            min: Long,
            max: Long,
        ): Long {
            val value = parseNumber(options, key)
            // Fractional values are rejected rather than rounded.
            require(value == floor(value) && value >= min && value <= max) { INVALID }
            return value.toLong()
        }

        private fun parseNumber(options: Map<String, Any?>, key: String): Double {
            val value = (options[key] as? Number)?.toDouble()
            // This rejects NaN, since every comparison with it is false, and ±Infinity, which
            // exceeds MAX_VALUE.
            require(value != null && abs(value) <= Double.MAX_VALUE) { INVALID }
            return value
        }
    }
}
