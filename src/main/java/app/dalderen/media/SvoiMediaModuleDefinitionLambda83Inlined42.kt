/*
 * Casts array entries 0 to 2 to String, throwing on a missing or wrong entry, then runs
 * mediaDefinitionLambda17 on the IO dispatcher and returns nothing.
 */
package app.dalderen.media

suspend fun SvoiMediaModuleDefinitionLambda83Inlined42(
    module: SvoiMediaModule,
    arguments: Array<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    val peerId = arguments[0] as String
    @Suppress("UNCHECKED_CAST")
    val messageId = arguments[1] as String
    @Suppress("UNCHECKED_CAST")
    val kind = arguments[2] as String
    // The caller suspends until the call on the IO dispatcher finishes, and any result of the
    // block is dropped.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        mediaDefinitionLambda17(module, peerId, messageId, kind)
    }
}
