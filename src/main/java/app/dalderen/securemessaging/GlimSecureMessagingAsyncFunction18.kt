/*
 * Returns, on each invoke, the non-nullable KType that Reflection.typeOf builds from the primitive
 * long class.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object GlimSecureMessagingAsyncFunction18 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(java.lang.Long.TYPE)
}
