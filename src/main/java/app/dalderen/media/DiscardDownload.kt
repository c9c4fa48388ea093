package app.dalderen.media

internal suspend fun SvoiMediaModule.discardDownload(reference: String) {
    // Keyed by reference rather than by requestId like the other download calls.
    mediaV2().wire.discard(reference)
}
