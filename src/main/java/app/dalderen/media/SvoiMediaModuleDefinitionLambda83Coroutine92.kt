/*
 * Singleton function returning the KType of String without a nullable marker, created from the
 * String class on every invoke.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object SvoiMediaModuleDefinitionLambda83Coroutine92 : Function0<KType> {
    override fun invoke(): KType {
        return Reflection.typeOf(String::class.java)
    }
}
