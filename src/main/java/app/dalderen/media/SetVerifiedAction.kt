/*
 * Stores a verified value under a namespace and key with a ticket, through local blobs.
 */
package app.dalderen.media

suspend fun setVerifiedAction(
  module: SvoiMediaModule,
  namespace: String,
  key: String,
  value: String,
  ticket: String,
): Any? = module.localBlobs().setVerified(namespace, key, value, ticket)
