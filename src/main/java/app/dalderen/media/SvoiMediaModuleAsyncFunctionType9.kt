/*
 * Each invocation returns the KType for String, with nothing kept between calls.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType9 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
