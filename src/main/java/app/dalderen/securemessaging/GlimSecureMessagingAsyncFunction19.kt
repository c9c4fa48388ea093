/*
 * Stateless singleton that yields Reflection.typeOf of java.lang.Long.TYPE, the primitive long
 * class, on each call.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object GlimSecureMessagingAsyncFunction19 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(java.lang.Long.TYPE)
}
