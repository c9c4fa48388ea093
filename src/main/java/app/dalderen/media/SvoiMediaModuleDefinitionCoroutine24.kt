/*
 * Suspends the caller while performSaveMessageMediaBlob runs on localBlobDispatcher, then returns
 * that call's result unchanged.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.saveMessageMediaBlob(
    chatId: String,
    messageId: String,
    mediaKey: String,
    saveTo: String,
): Any? {
    return withContext(localBlobDispatcher) {
        performSaveMessageMediaBlob(chatId, messageId, mediaKey, saveTo)
    }
}
