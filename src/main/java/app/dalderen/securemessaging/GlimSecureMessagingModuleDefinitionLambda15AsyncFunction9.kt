/*
 * Supplies the reflected Kotlin type Long whenever this function is invoked.
 */
package app.dalderen.securemessaging

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GlimSecureMessagingModuleDefinitionLambda15AsyncFunction9 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<Long>()
}
