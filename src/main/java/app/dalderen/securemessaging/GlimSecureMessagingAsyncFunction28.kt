package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.nullableTypeOf with String's Java class, unlike most neighbouring suppliers, which use typeOf.
 */
object GlimSecureMessagingAsyncFunction28 : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
