/*
 * Captures the arguments for the store's execute and, when invoked, returns the string form of the
 * result. Six of the seven arguments are Strings, so swapping any two of them still compiles; keep
 * their order.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda4(
    private val owner: String,
    private val instance: String,
    private val expectedRevision: Long,
    private val command: String,
    private val trust: String,
    private val delivery: String,
    private val recovery: String,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.execute(owner, instance, expectedRevision, command, trust, delivery, recovery).toString()
}
