/*
 * Casts the first argument to String and returns mediaBlock45's result, computed on
 * Dispatchers.IO.
 */
package app.dalderen.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SvoiMediaModule.runMediaFetch(vararg args: Any?): Any? {
    val value: String = args[0] as String
    return withContext(Dispatchers.IO) { mediaBlock45(value) }
}
