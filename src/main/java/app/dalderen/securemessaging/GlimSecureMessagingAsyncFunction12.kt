package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.b on String's Java class, like the other b-based suppliers. Do not switch it to
 * d.
 */
object GlimSecureMessagingAsyncFunction12 : Function0<KType> {
    override fun invoke(): KType = Reflection.b(String::class.java)
}
