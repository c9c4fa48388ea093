/*
 * Supplies the Kotlin KType of List<Int>, with its Int argument, via typeOf.
 */
package app.dalderen.media

import kotlin.reflect.typeOf

object KTypeProvider114 : kotlin.jvm.functions.Function0<kotlin.reflect.KType> {
    override fun invoke(): kotlin.reflect.KType = typeOf<List<Int>>()
}
