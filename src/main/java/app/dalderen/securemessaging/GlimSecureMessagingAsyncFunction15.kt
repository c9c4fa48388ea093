package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Stateless supplier giving a KType from String's Java class through Reflection.typeOf. A fresh value
 * is produced on each invoke.
 */
object GlimSecureMessagingAsyncFunction15 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
