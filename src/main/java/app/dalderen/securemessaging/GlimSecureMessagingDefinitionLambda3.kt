/*
 * Gives the owner's store status as a string, or a real null, not the text "null", when status is
 * null.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda3(private val owner: String) : Function1<GlimSecureStore, String?> {
    override fun invoke(it: GlimSecureStore): String? = it.status(owner)?.toString()
}
