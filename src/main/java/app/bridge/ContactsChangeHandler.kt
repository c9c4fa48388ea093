/*
 * Calls onChange only when an event reaches the same owner object, and depending on the kind of
 * source, for any event name or only "onContactsChange".
 */
package app.bridge

import app.storage.ContactsSource

class ContactsChangeHandler(
    val owner: EventOwner,
    val source: ContactsSource,
    val onChange: () -> Unit,
) {
    fun dispatchEvent(target: EventOwner?, eventName: String) {
        if (target !== owner) return
        val matched = when (source) {
            is AudioEngineRunnable -> true
            is SupplierDispatcher -> eventName == "onContactsChange"
        }
        if (matched) onChange()
    }
}
