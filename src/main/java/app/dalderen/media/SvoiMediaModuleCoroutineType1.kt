/*
 * Each call returns the KType for String, computed with typeOf.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutineType1 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
