package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType for a non-null String whenever it is invoked.
 */
object SvoiMediaModuleDefinitionLambda83Inlined53 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
