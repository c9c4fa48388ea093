/*
 * Passes owner, instance, the inbox flag and room, in that order, to the store's pending and
 * returns the string form of the result.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda7(
    private val owner: String,
    private val instance: String,
    private val inbox: Boolean,
    private val room: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.pending(owner, instance, inbox, room).toString()
}
