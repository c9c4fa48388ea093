/*
 * Returns the group result map for a producer reference from mediaV2.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.fetchGroupResult(producerRef: String): Map<String, Any?> =
    mediaV2().producer.groupResult(producerRef)
