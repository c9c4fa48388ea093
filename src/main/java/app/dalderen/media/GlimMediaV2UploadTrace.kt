/*
 * Timing and outcome record of one upload, passed to the transport's trace callback.
 */
package app.dalderen.media

data class GlimMediaV2UploadTrace(
  val indices: List<Int>,
  val bodyBytes: Long,
  val elapsedMs: Long,
  val status: Int?,
  val outcome: String,
  val failedPhase: String?,
  val phasesMs: Map<String, Long>,
)
