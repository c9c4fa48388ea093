/*
 * Takes a String and a Boolean, runs the block from definitionBlock33 on mediaV2Dispatcher and
 * waits for it to finish.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

public class SvoiMediaModuleDefinitionCoroutine68(
  private val module: SvoiMediaModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = this._call(args)

  private suspend fun _call(args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as Boolean
    val block = definitionBlock33(module, arg0, arg1)
    withContext(module.mediaV2Dispatcher, block)
    // The block's result is dropped, so callers always receive Unit.
    return Unit
  }
  }
