/*
 * Returns Map<String, String>'s KType, keeping both String type arguments.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutineType101 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, String>>()
}
