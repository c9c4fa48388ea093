/*
 * Casts a source, a destination and an option map, turns the map into SvoiVideoArguments, and
 * passes its fields with the module's React context to the encoder.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope

class SvoiMediaModuleCoroutine153(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
        val source = os[0] as String
        val destination = os[1] as String
        // Only the Map type is checked at runtime, because its generic arguments are erased.
        val arguments = os[2] as Map<String, Any?>
        // Each value passed to encode below is a field of this parsed object, including both byte
        // limits.
        val videoArguments = SvoiVideoArguments.parse(arguments)
        val encoder = module.encoder
        // A null context throws IllegalStateException before the encoder is called.
        val context = module.appContext.reactContext
            ?: throw IllegalStateException("No application context")
        return encoder.encode(
            context,
            source,
            destination,
            videoArguments.edge,
            videoArguments.shortEdge,
            videoArguments.bitrate,
            videoArguments.audioBitrate,
            videoArguments.duration,
            videoArguments.round,
            videoArguments.inputMaxBytes,
            videoArguments.outputMaxBytes,
        )
    }
}
