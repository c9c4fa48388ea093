/*
 * A singleton no-argument function producing the reflected type descriptor for String.
 */
package app.dalderen.media

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionCoroutine29 : Function0<KType> {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
