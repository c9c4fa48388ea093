/*
 * A no-argument function object that always returns String's KType.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionWithPromiseType3 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
