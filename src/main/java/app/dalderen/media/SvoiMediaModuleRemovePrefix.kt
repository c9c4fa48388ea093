package app.dalderen.media

/**
 * Suspends while localBlobs() handles removePrefix with the given namespace and prefix.
 */
suspend fun SvoiMediaModule.removeBlobPrefix(namespace: String, prefix: String) {
  localBlobs().removePrefix(namespace, prefix)
}
