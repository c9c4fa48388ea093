/*
 * Supplies the KType of a non-null String every time it is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType86: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
