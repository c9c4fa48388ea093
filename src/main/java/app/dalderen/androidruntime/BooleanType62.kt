/*
 * Each invocation returns the KType for Boolean, built with reified typeOf.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object BooleanType62: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
