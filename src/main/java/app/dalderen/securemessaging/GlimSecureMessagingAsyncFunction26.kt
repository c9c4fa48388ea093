package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Stateless supplier returning a KType from String's Java class via Reflection.typeOf each time it is
 * invoked.
 */
object GlimSecureMessagingAsyncFunction26 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
