/*
 * Returns the KType of a non-null String every time this factory is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType40: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
