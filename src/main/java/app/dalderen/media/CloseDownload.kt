package app.dalderen.media

// Does nothing (and yields null) when the media runtime or its wire was never created.
suspend fun SvoiMediaModule.closeDownload(requestId: String): Unit? {
    // Reads the stored value instead of calling mediaV2(), unlike the other entry points.
    val value = mediaV2Value ?: return null
    return value.wire?.closeDownload(requestId)
}
