/*
 * Pauses the producer named by producerRef through the module's mediaV2 layer.
 */
package app.dalderen.media

suspend fun pauseProducerAction(module: SvoiMediaModule, producerRef: String) {
  module.mediaV2().producer.pause(producerRef)
}
