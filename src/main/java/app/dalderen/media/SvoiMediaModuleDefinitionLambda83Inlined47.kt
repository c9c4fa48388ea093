package app.dalderen.media

/**
 * Casts array entry 0 to String, runs mediaDefinitionLambda25 with it on the module's
 * mediaV2Dispatcher, and discards any result.
 */
suspend fun SvoiMediaModuleDefinitionLambda83Inlined47(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda25(module, peerId)
    }
}
