/*
 * Callback that sends a receptionCancelled event carrying the given work id.
 */
package app.dalderen.androidruntime

internal class ReceptionCancelledSender(private val module: SvoiAndroidRuntimeModule) : (String) -> Unit {
    override fun invoke(workId: String) = module.sendEvent("receptionCancelled", mapOf("workId" to workId))
}
