/*
 * Takes two String arguments in order, passes them with the module to definitionBlock2 and runs
 * the resulting block on localBlobDispatcher, returning its result.
 */
package app.dalderen.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

public class SvoiMediaModuleDefinitionCoroutine6(
  private val module: SvoiMediaModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? = this._call(args)

  private suspend fun _call(args: Array<Any?>): Any? {
    val arg0 = args[0] as String
    val arg1 = args[1] as String
    val block = definitionBlock2(module, arg0, arg1)
    // withContext suspends the caller until the block finishes on that dispatcher.
    return withContext(module.localBlobDispatcher, block)
  }
  }
