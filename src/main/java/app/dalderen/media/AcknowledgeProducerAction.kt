/*
 * Acknowledges one item, by index, of the producer named by producerRef.
 */
package app.dalderen.media

suspend fun acknowledgeProducerAction(module: SvoiMediaModule, producerRef: String, index: Int) {
  module.mediaV2().producer.acknowledge(producerRef, index)
}
