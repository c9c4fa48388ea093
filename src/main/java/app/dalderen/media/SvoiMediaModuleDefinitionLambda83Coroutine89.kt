package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

object SvoiMediaModuleDefinitionLambda83Coroutine89 : Function0<KType> {
    override fun invoke(): KType {
        // The outer List::class.java wraps one invariant Map::class.java, whose value side goes
        // through nullableTypeOf with Any::class.java, unlike the typeOf key.
        return Reflection.typeOf(List::class.java, KTypeProjection.invariant(Reflection.typeOf(Map::class.java, KTypeProjection.invariant(Reflection.typeOf(String::class.java)), KTypeProjection.invariant(Reflection.nullableTypeOf(Any::class.java)))))
    }
}
