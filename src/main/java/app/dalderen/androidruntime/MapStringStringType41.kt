/*
 * Each invocation yields the KType for Map<String, String>, with non-null String keys and values.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringStringType41: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, String>>()
    }
}
