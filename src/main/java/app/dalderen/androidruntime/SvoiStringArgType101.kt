/*
 * Each call returns the non-nullable String KType built by typeOf.
 */
package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiStringArgType101 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
