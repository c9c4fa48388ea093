/*
 * Lists why a preparation decision chose to remux or transcode.
 */
package app.dalderen.media

enum class GlimMediaV2PreparationReason {
    PASSTHROUGH,
    CODEC,
    TRACKS,
    HDR,
    GEOMETRY,
    FRAME_RATE,
    BITRATE,
    KEYFRAME,
    OUTPUT_BUDGET,
}
