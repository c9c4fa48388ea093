/*
 * Returns the reflected type of a String-keyed map whose values may be null.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda81AsyncFunctionWithPromise4 : Function0<KType> {
    override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
