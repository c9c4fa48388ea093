/*
 * Stores a session id and operation, clears both flags, and publishes on the main thread;
 * NonCancellable lets it finish even if the caller is cancelled.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SigningUpdateController.recordSession(
    id: Int,
    op: String,
) = withContext(Dispatchers.Main.immediate + NonCancellable) {
    sessionId = id
    operation = op
    awaitingUserAction = false
    sessionRecovered = false
    publish()
}
