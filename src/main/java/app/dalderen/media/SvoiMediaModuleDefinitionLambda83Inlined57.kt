package app.dalderen.media

/**
 * Casts entries 0 and 1 to String and returns what mediaDefinitionLambda29 computes with them on
 * the module's mediaV2Dispatcher.
 */
suspend fun SvoiMediaModuleDefinitionLambda83Inlined57(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
): kotlin.Any {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    @Suppress("UNCHECKED_CAST")
    val itemId = arguments[1] as String
    return kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda29(module, peerId, itemId)
    }
}
