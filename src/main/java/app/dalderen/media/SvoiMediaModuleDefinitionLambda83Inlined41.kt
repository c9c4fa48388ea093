/*
 * Yields the reflected KType of a non-null String whenever it is called.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionLambda83Inlined41 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
