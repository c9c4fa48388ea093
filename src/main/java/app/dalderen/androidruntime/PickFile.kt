/*
 * Copies a content URI into a uniquely named file under the app cache, enforcing a byte cap while
 * copying. For caps above 20 MiB it also requires the copy to contain a video track. On success it
 * returns the file URI and the byte count, and any failure or cancellation deletes the partial
 * file. Definition1Lambda3Block wraps the copy as a coroutine block.
 */
package app.dalderen.androidruntime

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private suspend fun pickFile(
  maxBytes: Int,
  uri: String,
  ctx: Context,
  name: String,
): Map<String, Any> {
  require(maxBytes in 1..0x20000000)
  val source = Uri.parse(uri)
  require(source.scheme == "content")
  val directory = File(ctx.cacheDir, "glim-picked").apply { mkdirs() }
  // Only an extension of 1 to 10 ASCII letters or digits is kept, so "clip.mp4" gives ".mp4",
  // while "a.tar-gz" or a name without a dot gives no suffix.
  val suffix = name.substringAfterLast('.', "").takeIf { Regex("[a-zA-Z0-9]{1,10}").matches(it) }?.let { ".$it" }.orEmpty()
  val file = File(directory, "${UUID.randomUUID()}$suffix")
  var size = 0L
  var success = false
  try {
    (ctx.contentResolver.openInputStream(source) ?: error("Не удалось прочитать выбранный файл.")).use { input ->
      file.outputStream().use { output ->
        val bytes = ByteArray(65_536)
        while (true) {
          coroutineContext.ensureActive()
          val read = input.read(bytes)
          if (read < 0) break
          size += read
          // The check runs before the write, so the file never holds more than maxBytes bytes.
          if (size > maxBytes) {
            error(
              when (maxBytes) {
                536_870_912 -> "Для сжатия выберите видео не больше 512 МБ."
                104_857_600 -> "Максимальный размер одного видео — 100 МБ."
                else -> "Максимальный размер одного файла — ${maxBytes / 1_048_576} МБ."
              },
            )
          }
          output.write(bytes, 0, read)
        }
      }
    }
    check(size > 0) { "Не удалось прочитать выбранный файл." }
    if (maxBytes > 20 * 1_048_576) {
      MediaMetadataRetriever().also { media ->
        try {
          media.setDataSource(file.path)
          require(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") { "Файл не является видео." }
        } finally {
          media.release()
        }
      }
    }
    coroutineContext.ensureActive()
    // Set only after every check passes, so the finally block keeps the file only on a normal
    // return.
    success = true
    return mapOf("uri" to Uri.fromFile(file).toString(), "size" to size)
  } finally {
    if (!success) file.delete()
  }
}

internal fun Definition1Lambda3Block(maxBytes: Int, uri: String, ctx: Context, name: String): suspend CoroutineScope.() -> Map<String, Any> =
  { pickFile(maxBytes, uri, ctx, name) }
