/*
 * Casts entry 0 to String and entry 1 to Map, then returns whatever mediaDefinitionLambda24 yields
 * when run on the module's mediaV2Dispatcher.
 */
package app.dalderen.media

suspend fun SvoiMediaModuleDefinitionLambda83Inlined45(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
): kotlin.Any {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    // Because of erasure, only the Map itself is checked here, not its key or value types.
    @Suppress("UNCHECKED_CAST")
    val metadata = arguments[1] as Map<String, Any?>
    return kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda24(module, peerId, metadata)
    }
}
