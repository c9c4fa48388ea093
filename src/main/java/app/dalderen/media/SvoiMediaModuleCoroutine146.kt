/*
 * Returns typeOf Int, the reflected type for a plain integer.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutine146 : Function0<KType> {
    override operator fun invoke(): KType {
        return typeOf<Int>()
    }
}
