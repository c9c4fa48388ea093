/*
 * Acts as a no-argument function whose only result is String's KType.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType14 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
