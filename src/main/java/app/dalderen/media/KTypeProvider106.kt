/*
 * Supplies the Kotlin KType of non-nullable String, built with typeOf.
 */
package app.dalderen.media

import kotlin.reflect.typeOf

object KTypeProvider106 : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = typeOf<String>()
}
