/*
 * Returns the KType of a List<String> of non-null elements whenever this factory is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringListType80: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<List<String>>()
    }
}
