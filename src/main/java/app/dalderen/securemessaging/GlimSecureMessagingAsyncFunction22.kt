package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Produces a KType from String's Java class through Reflection.d. Nothing is cached between calls.
 */
object GlimSecureMessagingAsyncFunction22 : Function0<KType> {
    override fun invoke(): KType = Reflection.d(String::class.java)
}
