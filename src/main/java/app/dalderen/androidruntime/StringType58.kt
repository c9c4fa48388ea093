/*
 * Returns the String KType each time this function object is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType58: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
