/*
 * Supplies the KType of Map<String, Any?> each time, built with reified typeOf at compile time.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object MapStringAnyType74: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
