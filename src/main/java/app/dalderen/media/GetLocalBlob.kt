/*
 * Reads a stored string by namespace and key; the result may be null.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.getLocalBlob(namespace: String, key: String): String? =
    localBlobs().get(namespace, key)
