/*
 * Casts three positional arguments to source, destination and headers, then runs
 * SvoiMediaModuleDefinition156_1 on the module's image dispatcher.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class SvoiMediaModuleCoroutine140(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
        val source = os[0] as String
        val destination = os[1] as String
        // The cast checks only that the value is a Map, because key and value types are erased.
        val headers = os[2] as Map<String, Any?>
        return withContext(module.imageDispatcher, SvoiMediaModuleDefinition156_1(module, source, destination, headers))
    }
}
