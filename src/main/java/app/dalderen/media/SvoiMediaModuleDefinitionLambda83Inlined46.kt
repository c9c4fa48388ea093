package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Gives back the reflected KType of a non-null String each time.
 */
object SvoiMediaModuleDefinitionLambda83Inlined46 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
