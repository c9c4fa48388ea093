package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Produces a KType from String's Java class through Reflection.typeOf. Nothing is cached between calls.
 */
object GlimSecureMessagingAsyncFunction22 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
