package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Builds a KType from String's Java class through Reflection.d. No state is held, so concurrent
 * calls do not interact.
 */
object GlimSecureMessagingAsyncFunction25 : Function0<KType> {
    override fun invoke(): KType = Reflection.d(String::class.java)
}
