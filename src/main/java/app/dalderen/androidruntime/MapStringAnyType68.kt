/*
 * Returns the KType of Map<String, Any?> whenever invoked, with values that may be null.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringAnyType68: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
