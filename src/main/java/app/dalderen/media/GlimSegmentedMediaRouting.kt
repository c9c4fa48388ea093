/*
 * Chooses a route from the source size and whether segmented export is available. A size outside 1
 * byte to 2 GiB throws first.
 */
package app.dalderen.media

object GlimSegmentedMediaRouting {
    fun choose(sourceBytes: Long, segmentedAvailable: Boolean): GlimSegmentedMediaRoute {
        GlimSegmentedMediaLimits.sourceBytes(sourceBytes)
        return if (segmentedAvailable) {
            GlimSegmentedMediaRoute.SEGMENTED
        } else {
            GlimSegmentedMediaRoute.REJECT
        }
    }
}
