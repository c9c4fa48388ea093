/*
 * Each invocation yields the KType for Map<String, Any?>, keyed by String with nullable values.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringAnyType53: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
