/*
 * Adapts the spool handle's checkpointThrough to a plain (Int) -> Unit function.
 */
package app.dalderen.media

class CheckpointThroughFunction(private val handle: GlimMediaV2ClearSpoolHandle) : (Int) -> Unit {
    override fun invoke(index: Int) {
        handle.checkpointThrough(index)
    }
}
