/*
 * Each call returns the KType for Map<String, Any?>, whose values may be null.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMapArgType23 : () -> KType {
    override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
