/*
 * Supplies the KType of String on every call to this object's invoke.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType56: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
