/*
 * Delegates getOrSet for a namespaced key and value to the local blob holder.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.getOrSetLocalBlob(namespace: String, key: String, value: String) =
    localBlobs().getOrSet(namespace, key, value)
