package app.dalderen.media

/**
 * Thin bridge returning the mediaV2 map as is; errors propagate unmapped.
 */
internal suspend fun reopenSenderKeyAction(
  module: SvoiMediaModule,
  transferId: String,
): Map<String, Any?> = module.mediaV2().reopenSenderKey(transferId)
