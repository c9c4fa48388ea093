/*
 * Runs performSaveLocalUri on localBlobDispatcher, suspending the caller until it returns.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.saveLocalUri(localUri: String, saveTo: String) {
    withContext(localBlobDispatcher) {
        performSaveLocalUri(localUri, saveTo)
    }
}
