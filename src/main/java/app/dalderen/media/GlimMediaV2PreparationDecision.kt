package app.dalderen.media

enum class GlimMediaV2PreparationMode { REMUX, TRANSCODE }

/** What GlimMediaV2PreparationPolicy.decide chose, why, and whether audio is re-encoded. */
data class GlimMediaV2PreparationDecision(
  val mode: GlimMediaV2PreparationMode,
  val reason: GlimMediaV2PreparationReason,
  val transcodeAudio: Boolean,
)
