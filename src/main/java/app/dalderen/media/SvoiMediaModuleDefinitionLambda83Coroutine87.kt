package app.dalderen.media

import storage.TypeProjections
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import reflection.ReflectionFactory

object SvoiMediaModuleDefinitionLambda83Coroutine87 : Function0<KType> {
    override fun invoke(): KType {
        val factory = ReflectionFactory.instance
        // Both type arguments are invariant and both come from String::class.java, for key and
        // value alike.
        return Reflection.f(Map::class.java, TypeProjections.invariant(Reflection.d(String::class.java)), TypeProjections.invariant(Reflection.d(String::class.java)))
    }
}
