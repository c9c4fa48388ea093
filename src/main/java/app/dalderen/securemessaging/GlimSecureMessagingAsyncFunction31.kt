package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Shared singleton building a KType from String's Java class through Reflection.typeOf on every invoke.
 */
object GlimSecureMessagingAsyncFunction31 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
