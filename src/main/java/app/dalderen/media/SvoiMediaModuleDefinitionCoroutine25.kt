/*
 * Acts as a no-argument function whose result is the KType describing String.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine25 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
