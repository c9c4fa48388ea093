/*
 * Returns the reflected Kotlin Double type on every call, holding no state.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda81Coroutine10 : Function0<KType> {
    override fun invoke(): KType = typeOf<Double>()
}
