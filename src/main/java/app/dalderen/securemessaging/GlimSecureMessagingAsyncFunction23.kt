package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * One shared instance serves every caller. Each invoke builds the KType from String's Java class
 * via Reflection.typeOf.
 */
object GlimSecureMessagingAsyncFunction23 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
