/*
 * Each call returns the KType for String, as a zero-argument function object.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType1 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
