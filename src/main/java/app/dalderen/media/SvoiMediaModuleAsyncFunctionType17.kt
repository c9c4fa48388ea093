/*
 * Holds no state; invoking it yields the KType describing String.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType17 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
