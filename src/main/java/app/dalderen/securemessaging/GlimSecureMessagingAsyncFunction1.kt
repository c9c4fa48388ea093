/*
 * Supplies a non-nullable KType for String, built by Reflection.typeOf on every invoke.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object GlimSecureMessagingAsyncFunction1 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
