/*
 * Stores a string under a namespace and key in localBlobs.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.setLocalBlob(namespace: String, key: String, value: String) {
    localBlobs().set(namespace, key, value)
}
