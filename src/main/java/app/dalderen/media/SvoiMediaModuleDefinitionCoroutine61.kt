/*
 * Takes one String argument, builds a block with definitionBlock31 and runs it on the module's
 * mediaV2Dispatcher, returning the block's result to the caller.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

public class SvoiMediaModuleDefinitionCoroutine61(
  private val module: SvoiMediaModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = this._call(args)

  private suspend fun _call(args: Array<Any?>): Any? {
    // A missing or non-String first element throws here, before any work is scheduled.
    val arg0 = args[0] as String
    val block = definitionBlock31(module, arg0)
    return withContext(module.mediaV2Dispatcher, block)
  }
  }
