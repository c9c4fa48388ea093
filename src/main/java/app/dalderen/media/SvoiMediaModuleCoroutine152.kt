/*
 * Returns the KType for a map from String keys to nullable values.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleCoroutine152 : Function0<KType> {
    override operator fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
