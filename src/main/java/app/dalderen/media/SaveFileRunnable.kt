/*
 * Copies a file to a content URI and resolves the promise with true, or rejects it with
 * SAVE_FILE_FAILED.
 */
package app.dalderen.media

import android.content.Context
import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File

class SaveFileRunnable(
    private val context: Context,
    private val destination: Uri,
    private val promise: Promise,
    private val file: File
) : Runnable {
    override fun run() {
        // A failure to open the output stream rejects the promise, and the copy is not attempted.
        val out = try {
            context.contentResolver.openOutputStream(destination, "w")
        } catch (error: Throwable) {
            promise.reject("SAVE_FILE_FAILED", "Could not save file", error)
            return
        }
        try {
            // A null stream from the resolver fails requireNotNull and ends in the same rejection.
            requireNotNull(out).use { output -> file.inputStream().use { it.copyTo(output) } }
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject("SAVE_FILE_FAILED", "Could not save file", error)
        }
    }
}
