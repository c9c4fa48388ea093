/*
 * An immutable record of one media source's track counts, video and audio MIME types,
 * compatibility flags and optional frame-rate, bitrate, key-frame, fragment-size and HDR values.
 */
package app.dalderen.media

data class GlimMediaV2SourceEncodingFacts(
  val videoTracks: Int,
  val audioTracks: Int,
  val otherTracks: Int,
  val videoMime: String?,
  val audioMime: String?,
  val compatibleAvc: Boolean,
  val compatibleAacLc: Boolean,
  val frameRate: Double?,
  val videoBitrate: Int?,
  val audioBitrate: Int?,
  val keyFrameIntervalMs: Long?,
  val sampleTableVerified: Boolean,
  val maxFragmentBytes: Long?,
  val hdr: Boolean?,
)
