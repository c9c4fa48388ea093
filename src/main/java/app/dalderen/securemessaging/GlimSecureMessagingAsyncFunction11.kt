package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.nullableTypeOf rather than typeOf, on the same String class. The two must not be treated as
 * interchangeable.
 */
object GlimSecureMessagingAsyncFunction11 : Function0<KType> {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
