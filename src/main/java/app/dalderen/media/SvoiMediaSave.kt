/*
 * Copies a file from the app's cache, files or no-backup directory into the shared image or video
 * collection under a given display name and MIME type. gallery checks the path, the name and the
 * type first. Then it inserts a row, streams the bytes into it, and deletes the row if anything
 * fails after the insert.
 */
package app.dalderen.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Saves a prepared image or video of the app's own storage into the phone's gallery (MediaStore). */
internal object SvoiMediaSave {
  fun gallery(context: Context, uri: String, name: String, mime: String) {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Saving needs a file URI" }
    val file = File(requireNotNull(parsed.path)).canonicalFile
    // Each root ends in a separator, so a sibling directory whose name merely begins with a root's
    // name does not match.
    val roots = listOf(context.cacheDir, context.filesDir, context.noBackupFilesDir).map { it.canonicalPath + File.separator }
    require(file.isFile && file.length() > 0 && roots.any { file.path.startsWith(it) }) { "File not saved: not the app's media" }
    // A name is 1 to 128 characters with no slash, backslash or control character, and must not
    // begin with a dot.
    require(Regex("[^/\\\\\\u0000-\\u001f]{1,128}").matches(name) && !name.startsWith(".")) { "Invalid file name" }
    val (collection, folder) = when {
      Regex("image/[a-z0-9.+-]+").matches(mime) -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
      Regex("video/[a-z0-9.+-]+").matches(mime) -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
      else -> throw IllegalArgumentException("Only images and videos are saved to the gallery")
    }
    // From Android 10 the row gets a relative folder and stays pending while the bytes are copied,
    // then is released by the update below; older versions get neither column.
    val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.MIME_TYPE, mime)
      if (pending) {
        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
    }
    val resolver = context.contentResolver
    val item = checkNotNull(resolver.insert(collection, values)) { "The gallery refused the file" }
    try {
      checkNotNull(resolver.openOutputStream(item)) { "The gallery refused the file" }.use { output ->
        file.inputStream().use { it.copyTo(output) }
      }
      if (pending) resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    } catch (error: Throwable) {
      // The row is inserted before any bytes are written, so a failed copy or update would
      // otherwise leave an empty or partial gallery entry.
      resolver.delete(item, null, null)
      throw error
    }
  }
}
