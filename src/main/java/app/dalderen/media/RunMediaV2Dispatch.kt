/*
 * Runs mediaV2Block46 on mediaV2Dispatcher with the first argument cast to String.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.runMediaV2Dispatch(vararg args: Any?) {
    val value: String = args[0] as String
    withContext(mediaV2Dispatcher) { mediaV2Block46(value) }
}
