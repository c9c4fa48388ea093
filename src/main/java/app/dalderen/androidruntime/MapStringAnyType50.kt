/*
 * Factory object returning the KType of Map<String, Any?>, with nullable values included.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringAnyType50: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
