/*
 * Holds owner and instance and, given a store, returns the string form of the store's
 * recoveryArchive result for them.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda10(
    private val owner: String,
    private val instance: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.recoveryArchive(owner, instance).toString()
}
