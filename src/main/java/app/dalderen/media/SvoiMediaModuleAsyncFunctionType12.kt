/*
 * Supplies String's KType through invoke(); the object holds no state between calls.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleAsyncFunctionType12 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
