/*
 * Each call returns the non-nullable KType of the Expo Promise class.
 */
package app.dalderen.androidruntime

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiPromiseArgType11 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
