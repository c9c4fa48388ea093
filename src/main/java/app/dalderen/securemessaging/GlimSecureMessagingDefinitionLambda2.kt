/*
 * Forwards owner and the recovery flag to the store's beginInstance and returns the string form of
 * the result.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda2(
    private val owner: String,
    private val recovery: Boolean,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.beginInstance(owner, recovery).toString()
}
