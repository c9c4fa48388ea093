/*
 * Supplies String's KType on each invoke() call, with no arguments or state.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType20 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
