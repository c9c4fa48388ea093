/*
 * Takes three String arguments in order, runs the block built by definitionBlock34 on
 * mediaV2Dispatcher and waits for it to complete.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

public class SvoiMediaModuleDefinitionCoroutine72(
  private val module: SvoiMediaModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = this._call(args)

  private suspend fun _call(args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as String
    // An args array with fewer than three elements, or a non-String third element, throws here.
    val arg2 = args[2] as String
    val block = definitionBlock34(module, arg0, arg1, arg2)
    withContext(module.mediaV2Dispatcher, block)
    // Any value the block produces is discarded, so the call always answers with Unit.
    return Unit
  }
  }
