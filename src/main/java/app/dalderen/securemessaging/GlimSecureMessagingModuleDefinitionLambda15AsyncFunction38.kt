/*
 * Supplies the reflected Kotlin type String whenever this function is invoked.
 */
package app.dalderen.securemessaging

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GlimSecureMessagingModuleDefinitionLambda15AsyncFunction38 : Function0<KType> {
    override operator fun invoke(): KType = typeOf<String?>()
}
