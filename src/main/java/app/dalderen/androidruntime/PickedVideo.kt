/*
 * Turns a picked video URI into a map of uri, size and owned, plus needsCopy in one case. File
 * URIs are accepted only from inside the app cache. Content URIs with a known size and a seekable
 * descriptor are returned directly after a video check, unless a local file is required. Any other
 * content is streamed into a uniquely named cache file that reservePickedVideo grows ahead of the
 * writes. Both limits are checked against the reported size and again while streaming, and an
 * unfinished copy is deleted.
 */
package app.dalderen.androidruntime

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun SvoiAndroidRuntimeModule.readPickedVideo(
    maxSizeBytes: Double,
    tempLimitBytes: Double,
    raw: String,
    ctx: Context,
    fileName: String,
    requireLocalFile: Boolean,
): Map<String, Any?> {
    // The limits arrive as Doubles, so they must be whole numbers; the maximum ranges from 1 byte
    // up to 2 GiB (2^31).
    require(maxSizeBytes.isFinite() && maxSizeBytes == floor(maxSizeBytes) && maxSizeBytes >= 1.0 && maxSizeBytes <= 2_147_483_648.0)
    // A temp limit of 0 forbids copying and leads to the needsCopy result below.
    require(tempLimitBytes.isFinite() && tempLimitBytes == floor(tempLimitBytes) && tempLimitBytes >= 0 && tempLimitBytes <= maxSizeBytes)
    val maxSize = maxSizeBytes.toLong()
    val tempLimit = tempLimitBytes.toLong()
    val uri = Uri.parse(raw)
    require(uri.scheme == "content" || uri.scheme == "file")
    if (uri.scheme == "file") {
        // Only readable files inside the app's cache directory are accepted as-is.
        val file = File(checkNotNull(uri.path) { "Не удалось прочитать выбранное видео." }).canonicalFile
        val cacheRoot = ctx.cacheDir.canonicalFile
        // Canonical paths remove symlinks and "..", and the trailing separator stops a sibling
        // directory such as cache2 from matching.
        require(file.isFile && file.canRead() && file.path.startsWith(cacheRoot.path + File.separator))
        val size = file.length()
        require(size > 0) { "Не удалось прочитать выбранное видео." }
        require(size <= maxSize) { "Для сжатия выберите видео не больше 2 ГБ." }
        return mapOf("uri" to Uri.fromFile(file).toString(), "size" to size.toDouble(), "owned" to true)
    }
    ctx.contentResolver.openFileDescriptor(uri, "r").use { descriptor ->
        checkNotNull(descriptor) { "Не удалось прочитать выбранное видео." }
        // statSize may be -1 when the size is unknown; that value passes the check below and falls
        // through to copying.
        val size = descriptor.statSize
        // Probe whether the descriptor supports seeking without moving its position.
        val seekable =
            runCatching {
                // Pipes and streams fail lseek, so seekable becomes false.
                val current = Os.lseek(descriptor.fileDescriptor, 0, OsConstants.SEEK_CUR)
                Os.lseek(descriptor.fileDescriptor, current, OsConstants.SEEK_SET)
                true
            }
                .getOrDefault(false)
        check(size <= maxSize) { "Для сжатия выберите видео не больше 2 ГБ." }
        // Direct use requires a known size, a seekable descriptor and no demand for a local file.
        if (size > 0 && seekable && !requireLocalFile) {
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(descriptor.fileDescriptor)
                require(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes")
                { "Файл не является видео." }
            } finally {
                metadata.release()
            }
            // Keeps read access across restarts where the provider allows it; a failure is
            // ignored.
            runCatching {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            return mapOf("uri" to uri.toString(), "size" to size.toDouble(), "owned" to false)
        }
        // An unknown size of -1 is reported as 0.
        if (tempLimit == 0L) {
            return mapOf(
                "uri" to uri.toString(),
                "size" to maxOf(0L, size).toDouble(),
                "owned" to false,
                "needsCopy" to true,
            )
        }
        // An unknown size of -1 passes here, and the copy loop enforces the limits as bytes
        // arrive.
        require(size <= tempLimit) { "Недостаточно места во временном хранилище." }
    }
    val root = File(ctx.cacheDir, "glim-picked")
    root.mkdirs()
    // Keeps an extension of 1 to 10 letters or digits: "clip.MOV" gives ".MOV", while "clip" or
    // "a.b-c" gives ".mp4".
    val extension =
        fileName
            .substringAfterLast('.', "")
            .takeIf { it.matches(Regex("[a-zA-Z0-9]{1,10}")) }
            ?.let { ".$it" } ?: ".mp4"
    val target = File(root, UUID.randomUUID().toString() + extension)
    // Set only after a full, synced copy; otherwise the finally block deletes the partial file.
    var completed = false
    try {
        var copied = 0L
        ctx.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "Не удалось прочитать выбранное видео." }
            RandomAccessFile(target, "rw").use { output ->
                output.setLength(0)
                val buffer = ByteArray(256 * 1024)
                var reserved = 0L
                try {
                    while (true) {
                        // Cancellation is checked before every 256 KiB read.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        val next = copied + read
                        // Both limits are checked before writing, so the file never holds more
                        // than either limit allows.
                        check(next <= maxSize) { "Для сжатия выберите видео не больше 2 ГБ." }
                        check(next <= tempLimit) { "Недостаточно места во временном хранилище." }
                        // The file grows only when this write would pass the reserved length.
                        if (next > reserved) {
                            reserved = reservePickedVideo(output, root, reserved, next, tempLimit)
                        }
                        output.write(buffer, 0, read)
                        copied = next
                    }
                    // Trims the preallocated tail: 3 MiB copied into an 8 MiB reservation leaves a
                    // 3 MiB file.
                    output.setLength(copied)
                    // Flushes the data to storage before the URI is handed out.
                    output.fd.sync()
                } finally {
                    buffer.fill(0)
                }
            }
        }
        // An empty stream fails, and the file is then deleted.
        require(copied > 0) { "Не удалось прочитать выбранное видео." }
        // A cancellation that arrives after the copy still discards the file.
        coroutineContext.ensureActive()
        completed = true
        return mapOf("uri" to Uri.fromFile(target).toString(), "size" to copied.toDouble(), "owned" to true)
    } finally {
        if (!completed) target.delete()
    }
}

/**
 * Grows the copy ahead of the writes, at least 8 MiB at a time and never past the temp limit, after
 * checking that the cache volume still holds the added bytes. Returns the new reserved size.
 */
internal fun reservePickedVideo(out: RandomAccessFile, root: File, reserved: Long, next: Long, tempLimit: Long): Long {
    // Example: reserved 0, next 256 KiB and a 100 MiB limit give 8 MiB; reserved 96 MiB with the
    // same limit gives 100 MiB.
    val target = minOf(tempLimit, maxOf(next, reserved + 8L * 1_048_576))
    // Only the newly added bytes must fit in the free space.
    check(root.usableSpace >= target - reserved) { "Недостаточно места во временном хранилище." }
    out.setLength(target)
    return target
}

/**
 * Wraps readPickedVideo and its captured arguments in a suspend block to run in a coroutine scope.
 */
internal fun Definition1Lambda5Block(
    maxSizeBytes: Double,
    tempLimitBytes: Double,
    raw: String,
    ctx: Context,
    fileName: String,
    requireLocalFile: Boolean,
    module: SvoiAndroidRuntimeModule,
): suspend CoroutineScope.() -> Map<String, Any?> =
    { module.readPickedVideo(maxSizeBytes, tempLimitBytes, raw, ctx, fileName, requireLocalFile) }
