/*
 * Takes two Strings and a map, builds a block with definitionBlock32 and runs it on
 * mediaV2Dispatcher, returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

public class SvoiMediaModuleDefinitionCoroutine65(
  private val module: SvoiMediaModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = this._call(args)

  private suspend fun _call(args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as String
    // This cast checks only that the value is a Map; its key and value types are not verified.
    val arg2 = args[2] as Map<*, *>
    val block = definitionBlock32(module, arg0, arg1, arg2)
    return withContext(module.mediaV2Dispatcher, block)
  }
  }
