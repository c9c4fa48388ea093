/*
 * Returns the producer's group fragment at an index, read through mediaV2.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.fetchGroupFragment(
    producerRef: String,
    index: Int
): Map<String, Any?> = mediaV2().producer.groupFragment(producerRef, index)
