/*
 * Returns the reflected type of a map from String keys to String values.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda81AsyncFunctionWithPromise2 : Function0<KType> {
    override fun invoke(): KType = typeOf<Map<String, String>>()
}
