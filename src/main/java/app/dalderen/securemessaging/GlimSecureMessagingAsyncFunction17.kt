package app.dalderen.securemessaging

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Each invoke builds a KType from String's Java class through Reflection.typeOf. The object itself
 * holds nothing.
 */
object GlimSecureMessagingAsyncFunction17 : Function0<KType> {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
