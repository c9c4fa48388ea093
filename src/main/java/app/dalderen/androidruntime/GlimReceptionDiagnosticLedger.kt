package app.dalderen.androidruntime

/**
 * The newest reception events (at most 192): each push received with its priorities, the push stages, and the other
 * stages only while a call is being received or answered.
 */
internal class GlimReceptionDiagnosticLedger(private val clock: () -> Long = System::currentTimeMillis) {
  data class Event(
    val recordedAt: Long,
    val stage: String,
    val originalPriority: Int?,
    val effectivePriority: Int?,
    val sentAgeMs: Long?,
    val idle: Boolean?,
  )

  private val events = ArrayDeque<Event>()

  fun restore(saved: List<Event>) {
    events.clear()
    saved.takeLast(LIMIT).forEach(events::addLast)
  }

  fun clear() = events.clear()

  fun received(original: Int, effective: Int, ageMs: Long, idle: Boolean): Boolean =
    add(Event(clock(), "push-received", original, effective, ageMs, idle))

  /** True when the stage was kept; push-received is kept by received() with its details. */
  fun record(stage: String, allowed: Boolean): Boolean {
    if (stage == "push-received" || !(allowed || stage.startsWith("push-"))) return false
    return add(Event(clock(), stage, null, null, null, null))
  }

  fun stored(): List<Event> = events.toList()

  fun export(): List<Map<String, Any?>> = events.map { event ->
    linkedMapOf<String, Any?>("recordedAt" to event.recordedAt, "stage" to event.stage).apply {
      event.originalPriority?.let { put("originalPriority", it) }
      event.effectivePriority?.let { put("effectivePriority", it) }
      event.sentAgeMs?.let { put("sentAgeMs", it) }
      event.idle?.let { put("idle", it) }
    }
  }

  private fun add(event: Event): Boolean {
    events.addLast(event)
    while (events.size > LIMIT) events.removeFirst()
    return true
  }

  private companion object {
    const val LIMIT = 192
  }
}
