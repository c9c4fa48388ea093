/*
 * Turns Media3 export results, source file measurements and a video plan into string-keyed fact
 * maps. Export and geometry values outside plausible ranges are left out rather than clamped, so a
 * consumer must expect missing keys. The request map always has the same five keys.
 */
package app.dalderen.media

import androidx.media3.transformer.ExportResult

object SvoiVideoPreparationFacts {
    // Values of ExportResult's conversion process fields.
    private fun conversionName(value: Int): String? =
        when (value) {
            0 -> "na"
            1 -> "transcoded"
            2 -> "transmuxed"
            3 -> "mixed"
            else -> null
        }

    private fun MutableMap<String, Any>.putInRange(
        key: String,
        value: Long,
        maxValue: Long,
    ) {
        // Zero, negative and oversized values are skipped, so the key is absent, not zero.
        if (value in 1..maxValue) {
            this[key] = value
        }
    }

    fun exported(result: ExportResult) =
        buildMap<String, Any> {
            putInRange("bytes", result.fileSizeBytes, 100L * 1_024L * 1_024L)
            putInRange("durationMs", result.durationMs, 24L * 60L * 60L * 1_000L)
            putInRange("width", result.width.toLong(), 32_768L)
            putInRange("height", result.height.toLong(), 32_768L)
            putInRange("videoBitrate", result.averageVideoBitrate.toLong(), 100_000_000L)
            putInRange("audioBitrate", result.averageAudioBitrate.toLong(), 100_000_000L)
            putInRange("frames", result.videoFrameCount.toLong(), 30_000_000L)
            // An unknown conversion code maps to null and its key is omitted.
            conversionName(result.videoConversionProcess)?.let { put("videoConversion", it) }
            conversionName(result.audioConversionProcess)?.let { put("audioConversion", it) }
        }

    fun geometry(
        bytes: Long,
        width: Int,
        height: Int,
        duration: Double,
    ) = buildMap<String, Any> {
        // `bytes` is stored unchecked, while width, height and duration are only added when in
        // range.
        put("bytes", bytes)
        if (width in 1..32_768) {
            put("width", width)
        }
        if (height in 1..32_768) {
            put("height", height)
        }
        if (duration.isFinite() && duration > 0.0 && duration <= 24.0 * 60.0 * 60.0) {
            // Seconds are rounded to milliseconds with a floor of 1. For example, 0.0004 s rounds
            // to 0 and is stored as 1.
            put("durationMs", kotlin.math.round(duration * 1_000.0).toLong().coerceAtLeast(1L))
        }
    }

    fun request(plan: SvoiVideoPlan): Map<String, Any> =
        mapOf(
            "width" to plan.width,
            "height" to plan.height,
            "videoBitrate" to plan.bitrate,
            "audioBitrate" to plan.audioBitrate,
            "frameRate" to SvoiVideoPlan.FRAME_RATE,
        )
}
