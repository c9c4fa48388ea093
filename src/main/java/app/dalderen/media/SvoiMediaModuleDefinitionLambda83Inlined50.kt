package app.dalderen.media

/**
 * Reads a String and a count from the array, then returns mediaDefinitionLambda26's result,
 * computed on the module's mediaV2Dispatcher.
 */
suspend fun SvoiMediaModuleDefinitionLambda83Inlined50(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
): kotlin.Any {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    // Any Number is accepted: a Long 20 and a Double 20.0 both become 20, and 2.7 is cut down to
    // 2.
    @Suppress("UNCHECKED_CAST")
    val limit = (arguments[1] as Number).toInt()
    return kotlinx.coroutines.withContext(module.mediaV2Dispatcher) {
        mediaDefinitionLambda26(module, peerId, limit)
    }
}
