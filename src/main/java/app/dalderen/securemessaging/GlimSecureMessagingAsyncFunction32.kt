package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Each invoke yields a KType from String's Java class via Reflection.typeOf. The object holds nothing
 * between calls.
 */
object GlimSecureMessagingAsyncFunction32 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
