/*
 * Passes owner, instance and peer, in that order, to the store's beginChallenge and returns the
 * result as a string.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda6(
    private val owner: String,
    private val instance: String,
    private val peer: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.beginChallenge(owner, instance, peer).toString()
}
