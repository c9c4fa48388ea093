/*
 * Each invocation yields the KType for String, with no stored state.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutineType102 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
