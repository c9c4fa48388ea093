package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.loadPreview(
    messageId: String,
    urlVideoSpoiler: Boolean,
    mediaKey: String,
): Map<*, *> {
    // The job is registered under the last argument so it can be cancelled by that key.
    val token = previewCancellation.register(mediaKey)
    try {
        return withContext(previewDispatcher) {
            performLoadPreview(messageId, urlVideoSpoiler, mediaKey, token)
        }
    } finally {
        // Runs after success, failure or cancellation, always passing the token that register
        // produced.
        previewCancellation.finish(mediaKey, token)
    }
}
