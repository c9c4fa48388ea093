/*
 * Streams the prepared APK into the session's base.apk entry in 64 KiB chunks, hashing with
 * SHA-256 along the way, then checks length and digest against the plan before syncing.
 */
package app.dalderen.androidruntime

import android.content.pm.PackageInstaller
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun writeApk(
    session: PackageInstaller.Session,
    plan: SigningUpdatePlan,
    controller: SigningUpdateController,
) {
    val digest = MessageDigest.getInstance("SHA-256")
    var total = 0L
    session.openWrite("base.apk", 0, plan.final.bytes).use { output ->
        controller.prepared.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checks for cancellation once per chunk, so a cancelled coroutine stops partway
                // through the stream.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The size is checked before the chunk is hashed or written.
                updateRequire(total <= plan.final.bytes, "APK_SIZE")
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
        // The digest is formatted as lowercase hex, two characters per byte (0x0A becomes "0a"),
        // and must equal plan.final.sha256 in exactly that form.
        updateRequire(
            total == plan.final.bytes &&
                digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } ==
                plan.final.sha256,
            "APK_HASH",
        )
        session.fsync(output)
    }
}
