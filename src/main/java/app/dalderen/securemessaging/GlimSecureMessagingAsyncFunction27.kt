/*
 * Stateless supplier that yields Reflection.typeOf of java.lang.Boolean.TYPE, the primitive
 * boolean class, on each invoke.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object GlimSecureMessagingAsyncFunction27 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(java.lang.Boolean.TYPE)
}
