/*
 * Singleton function object that returns String's KClass on every call.
 */
package app.bridge

import kotlin.reflect.KClass

object StringClassProvider : Function0<KClass<String>> {
    override operator fun invoke(): KClass<String> = String::class
}
