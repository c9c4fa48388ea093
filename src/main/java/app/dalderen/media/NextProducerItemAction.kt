/*
 * Fetches the next item of a producer as a map, and turns terminal producer failures into a fixed
 * coded error.
 */
package app.dalderen.media

import expo.modules.kotlin.exception.CodedException

suspend fun nextProducerItemAction(module: SvoiMediaModule, producerRef: String): Map<String, Any?> {
  return try {
    module.mediaV2().producer.next(producerRef)
  } catch (failure: GlimMediaV2TerminalProducerFailure) {
    throw CodedException(
      "ERR_GLIM_MEDIA_V2_TERMINAL_PRODUCER",
      "GLIM_APP_MEDIA_V2_TERMINAL_V1:next:other",
      null,
    )
  }
}
