/*
 * Factory object returning the KType of Map<String, String>, where both keys and values are
 * non-null.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringStringType38: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, String>>()
    }
}
