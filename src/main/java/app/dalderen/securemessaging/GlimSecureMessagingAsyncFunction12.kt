package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.nullableTypeOf on String's Java class, like the other nullableTypeOf-based suppliers. Do not switch it to
 * typeOf.
 */
object GlimSecureMessagingAsyncFunction12 : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
