/*
 * Each call returns the KType for Boolean, as a zero-argument function object.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType2 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
