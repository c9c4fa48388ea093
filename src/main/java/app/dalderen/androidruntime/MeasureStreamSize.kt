/*
 * Counts a content URI's bytes by reading it to the end, checking for coroutine cancellation
 * before each chunk and failing once the running total passes a limit. Definition1Lambda4Block
 * wraps this as a coroutine block that returns the size as a Double.
 */
package app.dalderen.androidruntime

import android.content.ContentResolver
import android.net.Uri

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun ContentResolver.measureStreamSize(
  source: Uri,
  limit: Double,
): Double =
  (openInputStream(source) ?: error("Не удалось прочитать выбранное видео.")).use { input ->
    val buffer = ByteArray(262_144)
    var total = 0L
    try {
      while (true) {
        coroutineContext.ensureActive()
        val read = input.read(buffer)
        if (read < 0) break
        total += read
        // The limit is truncated to Long, so a limit of 1000.9 lets exactly 1000 bytes through.
        require(total <= limit.toLong()) { "Недостаточно места во временном хранилище." }
      }
    } finally {
      buffer.fill(0)
    }
    // An empty stream is an error rather than a size of zero.
    require(total > 0) { "Не удалось прочитать выбранное видео." }
    total.toDouble()
  }

internal fun Definition1Lambda4Block(resolver: ContentResolver, source: Uri, limit: Double): suspend CoroutineScope.() -> Double =
  { resolver.measureStreamSize(source, limit) }
