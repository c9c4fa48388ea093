/*
 * Yields the KType for Boolean each time this object is invoked.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutine148 : Function0<KType> {
    override operator fun invoke(): KType {
        return typeOf<Boolean>()
    }
}
