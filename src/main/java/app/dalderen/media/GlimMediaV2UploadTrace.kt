package app.dalderen.media

internal data class GlimMediaV2UploadTrace(
  val indices: List<Int>,
  val bodyBytes: Long,
  val elapsedMs: Long,
  val status: Int?,
  val outcome: String,
  val failedPhase: String?,
  val phasesMs: Map<String, Long>,
)
