/*
 * Returns the KType describing String whenever this factory is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType67: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
