/*
 * Creates a producer from a URI and options, returning its bridge() map.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.createProducerBridge(
    uri: String,
    options: Map<String, Any?>
): Map<String, Any?> = mediaV2().producer.create(uri, options).bridge()
