/*
 * Suspends the caller while performSaveMediaBlob runs on localBlobDispatcher; returns nothing.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.saveMediaBlob(media: String, saveTo: String) {
    withContext(localBlobDispatcher) {
        performSaveMediaBlob(media, saveTo)
    }
}
