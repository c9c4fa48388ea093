/*
 * Given a store, calls retire with the captured owner and returns nothing.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda13(private val owner: String) : Function1<GlimSecureStore, Unit> {
    override fun invoke(it: GlimSecureStore) {
        it.retire(owner)
    }
}
