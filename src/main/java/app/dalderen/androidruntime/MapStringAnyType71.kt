/*
 * Factory object whose invoke returns the KType of a String-keyed map with nullable Any values.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringAnyType71: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
