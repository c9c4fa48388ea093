/*
 * Factory object whose invoke yields the KType for a non-null String.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType44: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
