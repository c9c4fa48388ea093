/*
 * Opens a system picker for images and videos for a promise-based caller, then turns the activity
 * result into a list of media descriptions. open keeps the promise in pending and launches the
 * picker. The host must pass its activity result to result, which clears pending, collects the
 * chosen URIs and reads each one's name, size and MIME type on a single background thread before
 * resolving. Only one pick can be outstanding at a time. close rejects any outstanding promise and
 * shuts the worker down.
 */
package app.dalderen.androidruntime

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import expo.modules.kotlin.Promise
import java.util.concurrent.Executors

class AndroidGalleryPicker {
    private var pending: Promise? = null
    private var limit = 10
    private val worker = Executors.newSingleThreadExecutor()

    fun open(activity: Activity, count: Int, colors: Map<String, String>, promise: Promise) {
        if (pending != null) {
            promise.reject("GALLERY_BUSY", "Выбор фото уже открыт.", null)
            return
        }
        // The requested count is clamped into 1..10, so 0 becomes 1 and 25 becomes 10. This limit
        // also caps how many URIs result returns.
        limit = count.coerceIn(1, 10)
        // The document-picker intent is used directly below API 33, and on API 33+ it is the
        // fallback when no activity handles the photo picker.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
            addCategory(Intent.CATEGORY_OPENABLE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        // The system photo picker is preferred; the document picker stays as a fallback.
        val pickerIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                if (limit > 1) {
                    // The maximum is set only for multi-select and never exceeds the platform's
                    // own limit; with limit 10 and a platform maximum of 100, it sends 10.
                    putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, minOf(limit, MediaStore.getPickImagesMaxLimit()))
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            intent
        }
        // The promise is stored before launch so that the matching result finds it; each failure
        // path below clears it again, so a later open is not rejected as busy.
        pending = promise
        try {
            activity.startActivityForResult(pickerIntent, REQUEST)
        } catch (notFound: ActivityNotFoundException) {
            // On API 33+ a missing photo-picker activity leads to a second attempt with the
            // document intent, using the same request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    activity.startActivityForResult(intent, REQUEST)
                } catch (error: Exception) {
                    pending = null
                    promise.reject("GALLERY_OPEN", "Не удалось открыть галерею.", error)
                }
            } else {
                pending = null
                promise.reject("GALLERY_OPEN", "Не удалось открыть галерею.", notFound)
            }
        } catch (error: Exception) {
            pending = null
            promise.reject("GALLERY_OPEN", "Не удалось открыть галерею.", error)
        }
    }

    fun result(activity: Activity, code: Int, result: Int, data: Intent?) {
        // Results for other request codes are ignored, and so is any result that arrives with no
        // pending promise, such as after close or a duplicate delivery.
        if (code != REQUEST) return
        val promise = pending ?: return
        pending = null
        if (result != Activity.RESULT_OK) {
            // A cancelled pick resolves with an empty list rather than rejecting.
            promise.resolve(emptyList<Map<String, Any?>>())
            return
        }
        // Multi-select results arrive in clipData, and data is used only when the clip gave
        // nothing. Duplicates are dropped before the limit is applied, so clip items a, b, a, c
        // with limit 2 yield a and b.
        val uris = buildList {
            data?.clipData?.let { clip ->
                repeat(clip.itemCount) { index -> add(clip.getItemAt(index).uri) }
            }
            if (isEmpty()) data?.data?.let(::add)
        }.distinct()
        val limitedUris = uris.take(limit)
        // ContentResolver queries can block, so they run on the single worker thread, and the
        // promise is settled from that thread.
        worker.execute {
            try {
                val mediaItems = limitedUris.map { uri ->
                    var name = "media"; var size: Long? = null; var type: String? = null
                    // The name stays "media" and the size stays null when the provider returns no
                    // row or the column is absent or null.
                    activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                        }
                    }
                    type = activity.contentResolver.getType(uri)
                    // A type that is null or is neither image/ nor video/ throws, which rejects
                    // the whole batch with GALLERY_READ instead of skipping that item.
                    require(type?.startsWith("image/") == true || type?.startsWith("video/") == true)
                    mapOf("uri" to uri.toString(), "name" to name, "size" to size, "mimeType" to type)
                }
                promise.resolve(mediaItems)
            } catch (error: Exception) {
                promise.reject("GALLERY_READ", "Не удалось прочитать выбранные фото или видео.", error)
            }
        }
    }

    fun close() {
        pending?.reject("GALLERY_CLOSED", "Выбор фото закрыт.", null)
        pending = null
        // shutdown lets queued reads finish but accepts no new tasks, so the instance is not meant
        // for reuse after close.
        worker.shutdown()
    }

    companion object {
        /**
         * The same code tags the launch in open and is checked in result to recognise this
         * picker's activity result.
         */
        const val REQUEST = 48374
    }
}
