/*
 * Each call of this parameterless function object yields the KType for String.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine37 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
