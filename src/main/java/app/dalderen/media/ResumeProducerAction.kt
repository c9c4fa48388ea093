/*
 * Resumes the producer of a transfer and returns mediaV2's result map unchanged.
 */
package app.dalderen.media

suspend fun resumeProducerAction(
  module: SvoiMediaModule,
  transferId: String,
): Map<String, Any?> = module.mediaV2().resumeProducer(transferId)
