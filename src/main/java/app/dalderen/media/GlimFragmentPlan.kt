package app.dalderen.media

/**
 * Fragment length of a segmented export: at least 500 ms, long enough that the media fits in 4095 fragments, and
 * short enough that one fragment at the planned bitrate stays within half a wire segment.
 */
data class GlimFragmentPlan(val fragmentDurationMs: Long, val fragments: Long) {
  companion object {
    private const val FRAGMENT_BYTES = 491_512L

    fun forDuration(durationMs: Long, totalBitsPerSecond: Int): GlimFragmentPlan {
      require(durationMs > 0 && totalBitsPerSecond >= 0) { "fragment-plan" }
      val byBytes = if (totalBitsPerSecond == 0) GlimSegmentedMediaLimits.DEFAULT_FRAGMENT_DURATION_MS
      else FRAGMENT_BYTES * 8_000 / totalBitsPerSecond
      val byCount = durationMs ceilDiv GlimSegmentedMediaLimits.MAX_MEDIA_FRAGMENTS.toLong()
      val duration = maxOf(
        GlimSegmentedMediaLimits.MIN_FRAGMENT_DURATION_MS,
        byCount,
        minOf(GlimSegmentedMediaLimits.DEFAULT_FRAGMENT_DURATION_MS, byBytes),
      )
      return GlimFragmentPlan(duration, durationMs ceilDiv duration)
    }
  }
}
