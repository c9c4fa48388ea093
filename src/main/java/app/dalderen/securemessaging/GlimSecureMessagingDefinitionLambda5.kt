/*
 * Forwards owner, instance, room and the two Longs, expected then through, to advanceCursor and
 * returns the string form of the result. The compiler cannot catch a swap of the two Longs.
 */
package app.dalderen.securemessaging

import kotlin.jvm.functions.Function1

internal class GlimSecureMessagingDefinitionLambda5(
    private val owner: String,
    private val instance: String,
    private val room: String,
    private val expected: Long,
    private val through: Long,
) : Function1<GlimSecureStore, String> {
    override fun invoke(it: GlimSecureStore): String = it.advanceCursor(owner, instance, room, expected, through).toString()
}
