/*
 * Returns the reflected Kotlin Int type on every invocation, holding no state.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda81AsyncFunctionWithPromise1 : Function0<KType> {
    override fun invoke(): KType = typeOf<Int>()
}
