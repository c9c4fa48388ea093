/*
 * Passes two String arguments and a List to mediaV2Block48 on mediaV2Dispatcher, returning its
 * result.
 */
package app.dalderen.media

import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.runMediaV2List(vararg args: Any?): Any? {
    val first: String = args[0] as String
    val second: String = args[1] as String
    val items: List<*> = args[2] as List<*>
    return withContext(mediaV2Dispatcher) { mediaV2Block48(first, second, items) }
}
