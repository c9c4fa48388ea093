/*
 * Runs mediaV2Block49 on mediaV2Dispatcher with the String first argument, returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.runMediaV2Single(vararg args: Any?): Any? {
    val value: String = args[0] as String
    return withContext(mediaV2Dispatcher) { mediaV2Block49(value) }
}
