/*
 * Factory object whose invoke supplies the KType of a non-null String.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType79: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
