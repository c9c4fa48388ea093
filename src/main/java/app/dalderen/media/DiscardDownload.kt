/*
 * Asks the media wire to discard the download stored under a reference.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.discardDownload(reference: String) {
    mediaV2().wire.discard(reference)
}
