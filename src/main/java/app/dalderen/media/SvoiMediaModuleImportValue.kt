/*
 * Forwards a namespaced value import to localBlobs() and returns its map unchanged.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.importBlobValue(
  namespace: String,
  key: String,
  value: String,
): Map<String, String> = localBlobs().importValue(namespace, key, value)
