/*
 * Returns, each time it is invoked, the reflected KType for a non-null String.
 */
package app.dalderen.media

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SvoiMediaModuleDefinitionLambda83Inlined40 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
