/*
 * Takes three strings and a numeric length, rejects a bad length before any work, then runs
 * mediaV2Task52 on the module's mediaV2Dispatcher.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class MediaV2ResourceCall128(private val module: SvoiMediaModule) : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as String
    val arg2 = args[2] as String
    // Any Number is widened to Double, so 4096 and 4096.0 both pass, while 2.5, NaN or 0 throw.
    val arg3 = (args[3] as Number).toDouble()
    // The length has to be a finite whole number from 1 to 104857600.
    if (!arg3.isFinite() || arg3 != Math.floor(arg3) || arg3 < 1.0 || arg3 > 1.048576E8) {
      throw IllegalArgumentException("media-v2-resource")
    }
    return withContext(module.mediaV2Dispatcher) {
      mediaV2Task52(module, arg0, arg1, arg2, arg3)
    }
  }
}
