package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Shared singleton producing a KType from String's Java class through Reflection.typeOf. It holds no
 * state between calls.
 */
object GlimSecureMessagingAsyncFunction16 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
