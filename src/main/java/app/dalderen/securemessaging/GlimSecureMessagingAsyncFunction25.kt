package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Builds a KType from String's Java class through Reflection.typeOf. No state is held, so concurrent
 * calls do not interact.
 */
object GlimSecureMessagingAsyncFunction25 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
