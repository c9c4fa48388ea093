/*
 * Each call returns the non-nullable Boolean KType built by typeOf.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiBooleanArgType17 : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
