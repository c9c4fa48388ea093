/*
 * Each invoke call builds the non-nullable KType Map<String, String>, with invariant key and value
 * projections that are both non-nullable String types made by nested Reflection.typeOf calls.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

object SvoiMediaModuleDefinitionLambda83Coroutine87 : Function0<KType> {
    override fun invoke(): KType {
        return Reflection.typeOf(Map::class.java, KTypeProjection.invariant(Reflection.typeOf(String::class.java)), KTypeProjection.invariant(Reflection.typeOf(String::class.java)))
    }
}
