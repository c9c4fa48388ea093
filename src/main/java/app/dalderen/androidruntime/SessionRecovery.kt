/*
 * Runs the recovery update on the main dispatcher under NonCancellable, so it completes even if
 * the caller is cancelled.
 */
package app.dalderen.androidruntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun recoverSession(
    released: Boolean,
    controller: SigningUpdateController,
    id: Int,
    op: String,
) = withContext(Dispatchers.Main.immediate + NonCancellable) {
    applyRecoveredSession(released, controller, id, op)
}
