/*
 * Each call to invoke() produces String's KType through typeOf.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType5 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
