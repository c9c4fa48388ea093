/*
 * A zero-argument function object whose invoke() returns String's KType.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType21 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
