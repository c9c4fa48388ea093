/*
 * Returns a non-nullable KType for Int built from the primitive int class, and javaPrimitiveType
 * is never null for Int.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object SvoiMediaModuleDefinitionLambda83Coroutine76 : Function0<KType> {
    override fun invoke(): KType {
        return Reflection.typeOf(Int::class.javaPrimitiveType!!)
    }
}
