/*
 * The outcome of routing a source: export it in segments or refuse it.
 */
package app.dalderen.media

enum class GlimSegmentedMediaRoute {
    SEGMENTED,
    REJECT,
}
