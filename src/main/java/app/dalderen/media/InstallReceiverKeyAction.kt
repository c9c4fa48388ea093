/*
 * Installs a receiver key for a transfer and returns the string that mediaV2 yields.
 */
package app.dalderen.media

suspend fun installReceiverKeyAction(
  module: SvoiMediaModule,
  transferId: String,
  keyHex: String,
  manifest: Map<String, Any?>,
): String =
  module.mediaV2().installReceiverKey(transferId, keyHex, manifest)
