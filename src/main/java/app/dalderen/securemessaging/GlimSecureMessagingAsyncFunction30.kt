package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Returns a KType from String's Java class via Reflection.typeOf. The object holds no state between
 * calls.
 */
object GlimSecureMessagingAsyncFunction30 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
