/*
 * Every invocation yields the KType for String, with nullability left off.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object StringType65: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
