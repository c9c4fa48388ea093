/*
 * Supplies the runtime KType for the non-nullable String type on each invoke.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider14 : () -> KType {
  override fun invoke(): KType {
		return typeOf<String>()
	}
}
