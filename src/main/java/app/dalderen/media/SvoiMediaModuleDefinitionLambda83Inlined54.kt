package app.dalderen.media

/**
 * Casts entry 0 to String and waits for mediaDefinitionLambda28 to finish on the module's
 * mediaV2Dispatcher, returning nothing to the caller.
 */
suspend fun SvoiMediaModuleDefinitionLambda83Inlined54(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda28(module, peerId)
    }
}
