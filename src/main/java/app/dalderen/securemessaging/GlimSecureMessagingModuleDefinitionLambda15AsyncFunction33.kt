/*
 * Supplies the reflected Kotlin type Boolean whenever this function is invoked.
 */
package app.dalderen.securemessaging

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GlimSecureMessagingModuleDefinitionLambda15AsyncFunction33 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<Boolean>()
}
