/*
 * Factory object producing the KType of a non-null String on each call.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType61: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
