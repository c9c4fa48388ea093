/*
 * Builds a file from ordered, individually hashed segments and releases it only after a whole-file
 * check. Construction creates the file with owner-only permissions and refuses an existing file or
 * a missing parent. append needs an INIT segment first and MEDIA segments after it, each within
 * the size cap, while a running digest covers everything written. finish checks the total length
 * and digest and syncs before completedFile will return the file; abort closes and deletes it.
 */
package app.dalderen.media

import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

class GlimSenderAssembly(
    private val file: File,
    private val maximumBytes: Long,
    private val privatePermissions: (File) -> Unit = ::applyPrivatePermissions,
) {
    private val digest = MessageDigest.getInstance("SHA-256")
    private var bytes = 0L
    private var segments = 0
    private var complete = false

    /**
     * This runs before output is initialized, so a cap outside 1 byte to 100 MiB throws before any
     * file is created.
     */
    init { require(maximumBytes in 1L..104_857_600L) { "media-v2-assembly" } }

    private val output: FileOutputStream = openOutput()

    private fun openOutput(): FileOutputStream {
        if (file.exists() || file.parentFile?.isDirectory != true) throw IOException("media-v2-assembly")
        val stream = FileOutputStream(file, false)
        try {
            privatePermissions(file)
            return stream
        } catch (error: Throwable) {
            runCatching { stream.close() }
            file.delete()
            throw error
        }
    }

    @Synchronized fun abort() {
        runCatching { output.close() }
        if (file.exists()) file.delete()
        complete = false
    }

    @Synchronized fun append(
        kind: GlimMediaSegmentKind,
        value: ByteArray,
        sha256: ByteArray,
    ) {
        if (
            complete ||
            value.isEmpty() ||
            value.size > GlimSegmentedMediaLimits.MAX_SEGMENT_BYTES ||
            kind != (if (segments == 0) GlimMediaSegmentKind.INIT else GlimMediaSegmentKind.MEDIA) ||
            !MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(value),
                sha256,
            )
        ) throw IOException("media-v2-assembly")
        val next =
            try {
                Math.addExact(
                    bytes,
                    value.size.toLong(),
                )
            } catch (_: ArithmeticException) {
                throw IOException("media-v2-assembly")
            }
        // The check comes before writing, so a rejected segment leaves the file, digest and
        // counters unchanged.
        if (next > maximumBytes) throw IOException("media-v2-assembly")
        output.write(value)
        digest.update(value)
        bytes = next
        segments += 1
    }

    @Synchronized
    fun finish(
        expectedBytes: Long,
        expectedDigest: ByteArray,
    ) {
        // Two segments is the minimum: the INIT segment plus at least one MEDIA segment. The
        // expected digest must be a 32-byte SHA-256.
        if (
            complete ||
            segments < 2 ||
            expectedBytes != bytes ||
            expectedDigest.size != 32 ||
            !MessageDigest.isEqual(digest.digest(), expectedDigest)
        ) throw IOException("media-v2-assembly")
        try {
            // Syncing before close and then rechecking the on-disk length makes a completed file
            // durable and equal to the bytes counted.
            output.fd.sync()
            output.close()
            if (!file.isFile || file.length() != expectedBytes) throw IOException("media-v2-assembly")
        } catch (error: Throwable) {
            runCatching { output.close() }
            file.delete()
            throw error
        }
        complete = true
    }

    @Synchronized
    fun completedFile(): File {
        if (!complete) throw IOException("media-v2-assembly")
        return file
    }

    private companion object {
        fun applyPrivatePermissions(file: File) {
            // Owner read/write only (octal 0600).
            Os.chmod(file.path, 384)
        }
    }
}
