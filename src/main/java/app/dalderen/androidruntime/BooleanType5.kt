/*
 * Returns the KType of Boolean every time this factory object is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object BooleanType5: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
