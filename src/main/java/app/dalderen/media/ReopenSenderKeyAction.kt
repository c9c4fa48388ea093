/*
 * Reopens the sender key of a transfer and returns mediaV2's string result.
 */
package app.dalderen.media

suspend fun reopenSenderKeyAction(
  module: SvoiMediaModule,
  transferId: String,
): String = module.mediaV2().reopenSenderKey(transferId)
