/*
 * Asks the store's recoverable for owner, instance and room, in that order, and returns the string
 * form of the answer.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda9(
    private val owner: String,
    private val instance: String,
    private val room: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.recoverable(owner, instance, room).toString()
}
