/*
 * Runs mediaV2Task50 on the module's mediaV2Dispatcher with a string and an Int taken from the
 * argument array.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class MediaV2StringCall120(private val module: SvoiMediaModule) : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    // toInt truncates, so 3.9 arrives as 3.
    val arg1 = (args[1] as Number).toInt()
    return withContext(module.mediaV2Dispatcher) {
      mediaV2Task50(module, arg0, arg1)
    }
  }
}
