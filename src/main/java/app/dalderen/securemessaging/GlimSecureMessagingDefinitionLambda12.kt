/*
 * Captures owner, instance, revision and input, and returns the string form of the store's
 * cancelRecovery result for them, in that order.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda12(
    private val owner: String,
    private val instance: String,
    private val revision: Long,
    private val input: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.cancelRecovery(owner, instance, revision, input).toString()
}
