package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Produces typeOf String as a KType on every invocation.
 */
object SvoiMediaModuleCoroutine18 : Function0<KType> {
    override operator fun invoke(): KType {
        return typeOf<String>()
    }
}
