package app.dalderen.media

/**
 * Binds a sender transfer to its session and source reference.
 */
data class GlimMediaV2SenderTerminalBinding(
    val transferId: String,
    val sessionId: String,
    val sourceRef: String,
)
