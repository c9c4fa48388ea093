/*
 * Holds a native encoding plan and flattens it into a string-keyed map, adding fixed format
 * fields.
 */
package app.dalderen.media

data class GlimMediaV2NativePlan(
  val producerRef: String,
  val sourceBytes: Long,
  val reservedBytes: Long,
  val maxSegments: Int,
  val name: String,
  val durationMs: Long,
  val width: Int,
  val height: Int,
  val profile: String,
  val segmentDurationMs: Long
) {
  fun bridge(): Map<String, Any?> = mapOf(
    "producerRef" to producerRef,
    "sourceBytes" to sourceBytes.toDouble(),
    "reservedBytes" to reservedBytes.toDouble(),
    "maxSegments" to maxSegments,
    "name" to name,
    "mime" to "video/mp4",
    "durationMs" to durationMs.toDouble(),
    "width" to width,
    "height" to height,
    "profile" to profile,
    "videoCodec" to "avc1",
    "audioCodec" to "mp4a",
    "frameRate" to 24,
    "segmentDurationMs" to segmentDurationMs.toDouble()
  )
}
