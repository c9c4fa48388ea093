package app.dalderen.media

import storage.TypeProjections
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import reflection.ReflectionFactory

object SvoiMediaModuleDefinitionLambda83Coroutine89 : Function0<KType> {
    override fun invoke(): KType {
        val factory = ReflectionFactory.instance
        // The outer List::class.java wraps one invariant Map::class.java, whose value side goes
        // through b with Any::class.java, unlike the d key.
        return Reflection.e(List::class.java, TypeProjections.invariant(Reflection.f(Map::class.java, TypeProjections.invariant(Reflection.d(String::class.java)), TypeProjections.invariant(Reflection.b(Any::class.java)))))
    }
}
