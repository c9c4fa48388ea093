package app.dalderen.media

/**
 * Passes ticket through unchanged, so null is forwarded, and returns the store's String result as
 * is.
 */
internal suspend fun SvoiMediaModule.getOrSetVerifiedBlob(
  namespace: String,
  key: String,
  value: String,
  ticket: String?,
): String = localBlobs().getOrSetVerified(namespace, key, value, ticket)
