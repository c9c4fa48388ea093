package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType for a map from String keys to nullable values.
 */
object SvoiMediaModuleDefinitionLambda83Inlined44 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Map<String, Any?>>()
    }
}
