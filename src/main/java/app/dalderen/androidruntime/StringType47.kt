/*
 * Each invocation returns the KType for String, built with reified typeOf.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType47: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
