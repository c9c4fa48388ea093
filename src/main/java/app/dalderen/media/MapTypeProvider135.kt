/*
 * Supplies the runtime KType of a map from String keys to nullable values.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeProvider135 : () -> KType {
  override fun invoke(): KType {
		return typeOf<Map<String, Any?>>()
	}
}
