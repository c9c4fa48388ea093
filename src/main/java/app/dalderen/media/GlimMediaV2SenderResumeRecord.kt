package app.dalderen.media

/**
 * Sender-side state for resuming a transfer. [sessionId], [plan], [sourceUri] and [options] may be null.
 */
data class GlimMediaV2SenderResumeRecord(
    val transferId: String,
    val key: ByteArray,
    val sessionId: String?,
    val plan: GlimMediaV2NativePlan?,
    val sourceUri: String?,
    val options: GlimMediaV2ProducerOptions?,
)
