/*
 * Runs performSaveLocalBlob on localBlobDispatcher and returns its result once resumed.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.saveLocalBlob(path: String, saveTo: String): Any? {
    return withContext(localBlobDispatcher) {
        performSaveLocalBlob(path, saveTo)
    }
}
