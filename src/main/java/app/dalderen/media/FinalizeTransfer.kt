/*
 * Passes a transfer handle and its manifest map to the receiver's finalize step.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.finalizeTransfer(handle: String, manifest: Map<String, Any?>) =
    mediaV2().receiver.finalize(handle, manifest)
