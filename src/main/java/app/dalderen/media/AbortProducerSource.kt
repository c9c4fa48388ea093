/*
 * Forwards a producer reference to the mediaV2 runtime's abortSource call.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.abortProducerSource(producerRef: String) {
    val runtime = mediaV2()
    runtime.abortSource(producerRef)
}
