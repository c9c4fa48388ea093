package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Uses Reflection.b with String's Java class, unlike most neighbouring suppliers, which use d.
 */
object GlimSecureMessagingAsyncFunction28 : Function0<KType> {
    override fun invoke(): KType = Reflection.b(String::class.java)
}
