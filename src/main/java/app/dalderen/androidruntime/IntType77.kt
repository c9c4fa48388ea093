/*
 * Returns the KType of a non-null Int every time this factory is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object IntType77: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Int>()
    }
}
