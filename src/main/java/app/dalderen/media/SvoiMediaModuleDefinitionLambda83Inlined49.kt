package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the reflected KType of a non-null Int on each call.
 */
object SvoiMediaModuleDefinitionLambda83Inlined49 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Int>()
    }
}
