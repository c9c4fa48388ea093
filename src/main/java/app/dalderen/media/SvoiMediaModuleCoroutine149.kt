/*
 * Unpacks eight positional arguments into video limits and a square flag, and passes them with the
 * module's React context to the module's encoder, returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope

class SvoiMediaModuleCoroutine149(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
        val source = os[0] as String
        val destination = os[1] as String
        // Any Number is accepted and truncated toward zero, so 1280.9 becomes 1280.
        val maxEdge = (os[2] as Number).toInt()
        val maxShortEdge = (os[3] as Number).toInt()
        val maxVideoBitRate = (os[4] as Number).toInt()
        val audioBitRate = (os[5] as Number).toInt()
        // Kept as Double, so fractional seconds such as 12.5 survive.
        val maxDurationSeconds = (os[6] as Number).toDouble()
        val isSquare = os[7] as Boolean
        val encoder = module.encoder
        // Encoding cannot start without a context, so a null one ends the call with
        // IllegalStateException.
        val context = module.appContext.reactContext
            ?: throw IllegalStateException("No application context")
        // No withContext here, so encode runs in the calling coroutine's context.
        return encoder.encode(
            context,
            source,
            destination,
            maxEdge,
            maxShortEdge,
            maxVideoBitRate,
            audioBitRate,
            maxDurationSeconds,
            isSquare,
        )
    }
}
