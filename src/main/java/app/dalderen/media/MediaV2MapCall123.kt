/*
 * Casts a string and a map from the argument array, then runs mediaV2Task51 with the module on the
 * module's mediaV2Dispatcher and returns its result.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class MediaV2MapCall123(private val module: SvoiMediaModule) : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as Map<String, Any?>
    return withContext(module.mediaV2Dispatcher) {
      mediaV2Task51(module, arg0, arg1)
    }
  }
}
