package app.dalderen.media

/**
 * Casts array entry 0 to String and returns what mediaDefinitionLambda27 produces on the module's
 * mediaV2Dispatcher.
 */
suspend fun SvoiMediaModuleDefinitionLambda83Inlined52(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
): kotlin.Any {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    return kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda27(module, peerId)
    }
}
