/*
 * Keeps a bounded, persisted log of reception diagnostic events in private shared preferences.
 * initialize does its work once per process: it restores the saved JSON, wiping it if it is
 * oversized or malformed, rewrites it and subscribes to ReceptionTrace. Recorded stages and
 * received pushes go to the ledger, whose Boolean result decides whether storage is rewritten.
 * Each public entry point is synchronized on the object, so the ledger and answer window are
 * touched by one thread at a time.
 */
package app.dalderen.androidruntime

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

object GlimReceptionDiagnosticStore {
  private const val KEY = "events-v1"
  private val ledger = GlimReceptionDiagnosticLedger()
  /**
   * The answer window measures time with elapsedRealtime, which keeps counting through sleep and
   * ignores wall-clock changes.
   */
  private val answerWindow = GlimCallSetupDiagnosticWindow { SystemClock.elapsedRealtime() }
  private var prefs: SharedPreferences? = null

  @Synchronized
  fun initialize(context: Context) {
    // prefs is set before parsing, so a failed restore is not retried and the trace recorder is
    // attached only once.
    if (prefs != null) return
    val storage = context.applicationContext.getSharedPreferences("glim-reception-diagnostics", Context.MODE_PRIVATE)
    prefs = storage
    runCatching {
      val saved = storage.getString(KEY, null)
      if (saved != null) {
        // Saved data over 64 KiB in UTF-8, with more than 192 entries or with any unknown key
        // fails a require and lands in onFailure.
        require(saved.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
        val array = JSONArray(saved)
        require(array.length() <= 192)
        buildList {
          for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            require(item.keys().asSequence().all {
              it in setOf("recordedAt", "stage", "originalPriority", "effectivePriority", "sentAgeMs", "idle")
            })
            add(
              GlimReceptionDiagnosticLedger.Event(
                item.getLong("recordedAt"),
                item.getString("stage"),
                if (item.has("originalPriority")) item.getInt("originalPriority") else null,
                if (item.has("effectivePriority")) item.getInt("effectivePriority") else null,
                if (item.has("sentAgeMs")) item.getLong("sentAgeMs") else null,
                if (item.has("idle")) item.getBoolean("idle") else null,
              ),
            )
          }
        }.let(ledger::restore)
      }
    }.onFailure {
      // Drops the unreadable string so later loads start empty.
      ledger.clear()
      storage.edit().remove(KEY).apply()
    }
    // Rewrites storage from the ledger; persist writes the priority, age and idle fields only for
    // push-received events.
    runCatching(::persist)
    ReceptionTrace.attachDiagnosticRecorder { record(it) }
  }

  @Synchronized
  fun beginAnswer(call: Any) = answerWindow.begin(call)

  @Synchronized
  fun finishAnswer(call: Any) = answerWindow.finish(call)

  @Synchronized
  fun clear(context: Context) {
    initialize(context)
    ledger.clear()
    answerWindow.clear()
    prefs?.edit()?.remove(KEY)?.apply()
  }

  @Synchronized
  fun endAnswerDiagnostics() = answerWindow.clear()

  @Synchronized
  fun received(context: Context, original: Int, effective: Int, ageMs: Long, idle: Boolean) {
    runCatching {
      initialize(context)
      if (ledger.received(original, effective, ageMs, idle)) persist()
    }
  }
  @Synchronized fun export(context: Context): Map<String, Any?> {
    initialize(context)
    val events = ledger.export().toMutableList()
    var payload: Map<String, Any?> = mapOf("version" to 1, "events" to events)
    // Drop the oldest events until the exported JSON fits the size limit.
    while (events.isNotEmpty() && JSONObject(payload).toString().toByteArray(Charsets.UTF_8).size > 16 * 1024) {
      // Example: a 17000-byte payload loses its first event and is measured again; an empty list
      // always ends the loop.
      events.removeAt(0)
      payload = mapOf("version" to 1, "events" to events)
    }
    runCatching(::persist)
    return payload
  }

  private fun persist() {
    val string = JSONArray(
      ledger.stored().map { event ->
        JSONObject()
          .put("recordedAt", event.recordedAt)
          .put("stage", event.stage)
          .apply {
            if (event.stage == "push-received") {
              put("originalPriority", event.originalPriority)
              put("effectivePriority", event.effectivePriority)
              put("sentAgeMs", event.sentAgeMs)
              put("idle", event.idle)
            }
          }
      },
    ).toString()
    // Over 64 KiB throws; every caller wraps persist in runCatching, so storage keeps its previous
    // value.
    require(string.toByteArray(Charsets.UTF_8).size <= 64 * 1024)
    prefs?.edit()?.putString(KEY, string)?.apply()
  }

  @Synchronized private fun record(stage: String) {
    // The flag tells the ledger whether call diagnostics are currently permitted, either by the
    // push work service or by an open answer window.
    if (ledger.record(stage, GlimPushWorkService.callDiagnosticsAllowed() || answerWindow.active())) {
      runCatching(::persist)
    }
  }
}
