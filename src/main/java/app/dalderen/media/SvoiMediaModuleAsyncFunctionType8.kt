/*
 * Yields List<String>'s KType; typeOf keeps the element type, not just List.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType8 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<String>>()
}
