/*
 * Tells the mediaV2 runtime to begin the producer with this reference.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.startProducer(producerRef: String) {
    val runtime = mediaV2()
    runtime.beginProducer(producerRef)
}
