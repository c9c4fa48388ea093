/*
 * Turns the runtime module into a two-argument callback that forwards each event name and payload
 * map to sendEvent.
 */
package app.dalderen.androidruntime

internal class EventSender(private val module: SvoiAndroidRuntimeModule) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(eventName: String, event: Map<String, Any?>) = module.sendEvent(eventName, event)
}
