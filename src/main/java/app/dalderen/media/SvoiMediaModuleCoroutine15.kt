/*
 * Casts four string arguments for storage, object type, object id and opaque storage id, then
 * returns the result of SvoiMediaModuleDefinition14_1 run on the module's local blob dispatcher.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class SvoiMediaModuleCoroutine15(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
        val storageId = os[0] as String
        val objectType = os[1] as String
        val objectId = os[2] as String
        val opaqueStorageId = os[3] as String
        // Work moves off the caller's dispatcher here.
        return withContext(module.localBlobDispatcher, SvoiMediaModuleDefinition14_1(module, storageId, objectType, objectId, opaqueStorageId))
    }
}
