/*
 * Supplies the Kotlin type descriptor for Boolean whenever it is invoked without arguments.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine36 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
