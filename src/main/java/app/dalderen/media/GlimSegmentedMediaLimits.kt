/*
 * Holds the fixed bounds for segmented export (sizes, counts, fragment durations, buffers and
 * default bitrates) and the helpers that validate incoming sizes against them. requiredSpoolBytes
 * derives a spool budget from the output limit.
 */
package app.dalderen.media

import kotlin.math.floor

object GlimSegmentedMediaLimits {
    const val MAX_SOURCE_BYTES = 2L * 1024 * 1024 * 1024
    const val DEFAULT_OUTPUT_BYTES = 100L * 1024 * 1024
    const val MAX_SEGMENT_BYTES = 1_048_560
    const val MAX_WIRE_SEGMENT_BYTES = 1024 * 1024
    const val MAX_PROTOCOL_SEGMENTS = 4_096
    const val DEFAULT_FRAGMENT_DURATION_MS = 2_000L
    const val MIN_FRAGMENT_DURATION_MS = 500L
    /** Largest duration in milliseconds whose value in microseconds still fits in a Long. */
    const val MAX_FRAGMENT_DURATION_MS = 9_223_372_036_854_775L
    const val MAX_MEDIA_FRAGMENTS = 4_095
    const val MAX_BOX_BYTES = 16 * 1024 * 1024
    const val IO_BUFFER_BYTES = 64 * 1024
    const val MIN_FREE_BYTES = 64L * 1024 * 1024
    const val DEFAULT_VIDEO_BITRATE = 900_000
    const val DEFAULT_AUDIO_BITRATE = 96_000

    /**
     * The overhead is 1/64 of the output, rounded up, but never less than 4 MiB. For 8 MiB: 131072
     * < 4194304, so the result is 12582912. For 2 GiB: (2147483648 + 63) / 64 = 33554432, so the
     * result is 2181038080.
     */
    fun requiredSpoolBytes(outputMaximum: Long): Long {
        require(outputMaximum in 1..MAX_SOURCE_BYTES) { "output-size" }
        val durabilityFloor = 4L * 1024 * 1024
        val overheadEnvelope = maxOf(durabilityFloor, (63 + outputMaximum) / 64)
        return Math.addExact(outputMaximum, overheadEnvelope)
    }

    /**
     * Returns the value unchanged; callers use it only for the IllegalArgumentException it throws
     * outside 1..maximum.
     */
    fun sourceBytes(value: Long, maximum: Long = 2L * 1024 * 1024 * 1024): Long {
        require(maximum in 1..MAX_SOURCE_BYTES && value in 1..maximum) { "source-size" }
        return value
    }

    /**
     * Takes any Number through Double, rejecting NaN, infinities, fractions and values outside
     * 1..maximum: 3.0 gives 3, while 2.5 and 0 throw.
     */
    fun bridgeLong(value: Number, maximum: Long = MAX_SOURCE_BYTES): Long {
        val exact = value.toDouble()
        require(
            exact.isFinite() &&
                exact >= 1.0 &&
                exact <= maximum.toDouble() &&
                exact == floor(exact),
        ) { "source-size" }
        return exact.toLong()
    }
}
