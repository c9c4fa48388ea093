/*
 * Lists stored blob keys for a namespace and prefix through localBlobs.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.listLocalBlobKeys(
    namespace: String,
    prefix: String
): List<String> = localBlobs().keys(namespace, prefix)
