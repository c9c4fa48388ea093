/*
 * Remembers up to capacity delivered message ids in insertion order so duplicates can be detected,
 * and derives notification keys that merge grouped messages.
 */
package app.dalderen.androidruntime

class MessageDeliveryIndex(private val capacity: Int = 2048) {
    private val delivered = LinkedHashSet<String>()

    init {
        require(capacity > 0)
    }

    fun clear() {
        delivered.clear()
    }

    fun seen(deliveryId: String): Boolean = delivered.contains(deliveryId)

    fun remember(deliveryId: String) {
        // Re-adding a known id does nothing, so its age is not refreshed.
        if (delivered.add(deliveryId)) {
            // Evict the oldest ids once the capacity is exceeded.
            while (delivered.size > capacity) delivered.remove(delivered.first())
        }
    }

    /**
     * A non-blank groupId wins, e.g. "a" gives "group:a"; null or blank falls back to deliveryId.
     */
    fun notificationKey(deliveryId: String, groupId: String?): String =
        groupId.takeIf { value -> value != null && value.isNotBlank() }?.let { "group:$it" }
        ?: deliveryId
}
