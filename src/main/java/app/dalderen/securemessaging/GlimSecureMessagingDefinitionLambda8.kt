/*
 * Captures the arguments for the store's acknowledge, forwards them unchanged when invoked and
 * returns nothing. Four of them are Strings, so their order must match.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda8(
    private val owner: String,
    private val instance: String,
    private val id: String,
    private val inbox: Boolean,
    private val disposition: String,
) : Function1<GlimSecureStore, Unit> {
    override fun invoke(it: GlimSecureStore) {
        it.acknowledge(owner, instance, id, inbox, disposition)
    }
}
