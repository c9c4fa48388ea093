/*
 * Gives back the reflected String type each time it is invoked.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Lambda81AsyncFunction92 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
