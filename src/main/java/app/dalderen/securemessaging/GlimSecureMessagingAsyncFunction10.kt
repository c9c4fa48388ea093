/*
 * Stateless Function0 that returns the non-nullable String KType from Reflection.typeOf on each
 * call.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object GlimSecureMessagingAsyncFunction10 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
