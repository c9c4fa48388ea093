/*
 * Suspends while localBlobs() removes the entry stored under namespace and key.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.removeBlob(namespace: String, key: String) {
  localBlobs().remove(namespace, key)
}
