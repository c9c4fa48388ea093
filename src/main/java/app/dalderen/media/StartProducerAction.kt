/*
 * Starts the producer producerRef for a transfer and a handle through mediaV2.
 */
package app.dalderen.media

suspend fun startProducerAction(module: SvoiMediaModule, producerRef: String, transferId: String, handle: String) {
  module.mediaV2().startProducer(producerRef, transferId, handle)
}
