package app.dalderen.media

/**
 * Passes ticket through unchanged and returns the store's result map as is.
 */
suspend fun SvoiMediaModule.getOrSetVerifiedBlob(
  namespace: String,
  key: String,
  value: String,
  ticket: String,
): Map<String, Any> = localBlobs().getOrSetVerified(namespace, key, value, ticket)
