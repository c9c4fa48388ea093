/*
 * Casts a storage id, an object id and an extension to strings, then returns the result of
 * SvoiMediaModuleDefinition15_1 run on the module's local blob dispatcher.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class SvoiMediaModuleCoroutine19(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
        val storageId = os[0] as String
        val objectId = os[1] as String
        val extension = os[2] as String
        return withContext(module.localBlobDispatcher, SvoiMediaModuleDefinition15_1(module, storageId, objectId, extension))
    }
}
