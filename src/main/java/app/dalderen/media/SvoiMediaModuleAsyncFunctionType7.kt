/*
 * Returns the full KType of List<String>, including its String type argument.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType7 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<String>>()
}
