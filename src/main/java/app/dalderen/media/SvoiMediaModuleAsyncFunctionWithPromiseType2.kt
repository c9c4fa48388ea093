/*
 * Supplies String's KType through invoke(), with no arguments or stored state.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionWithPromiseType2 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
