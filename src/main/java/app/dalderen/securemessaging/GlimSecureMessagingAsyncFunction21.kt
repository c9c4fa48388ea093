package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Stateless singleton supplying a KType from String's Java class through Reflection.typeOf on every
 * invoke.
 */
object GlimSecureMessagingAsyncFunction21 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
