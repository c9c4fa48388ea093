/*
 * Runs performSaveChatMediaBlob with the chat id on localBlobDispatcher, returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.saveChatMediaBlob(
    chatId: String,
    media: String,
    saveTo: String,
): Any? {
    return withContext(localBlobDispatcher) {
        performSaveChatMediaBlob(chatId, media, saveTo)
    }
}
