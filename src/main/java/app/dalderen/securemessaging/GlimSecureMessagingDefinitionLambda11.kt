/*
 * Captures owner, instance and id, and passes them in that order to the store's
 * acknowledgeRecoveryArchive; it returns nothing.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda11(
    private val owner: String,
    private val instance: String,
    private val id: String,
) : Function1<GlimSecureStore, Unit> {
    override fun invoke(it: GlimSecureStore) {
        it.acknowledgeRecoveryArchive(owner, instance, id)
    }
}
