/*
 * Returns the KType of the Expo Promise class each time this object is invoked.
 */
package app.dalderen.androidruntime

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@PublishedApi
internal object PromiseType8: (() -> KType) {
    override fun invoke(): KType {
        return typeOf<Promise>()
    }
}
