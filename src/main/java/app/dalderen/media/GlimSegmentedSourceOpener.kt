/*
 * Opens a content or file URI as a GlimSegmentedSource after vetting it. File URIs must pass
 * mediaV2AllowedLocalSource for the cache and no-backup directories, while content URIs go through
 * the resolver. The size comes from the provider's SIZE column or, failing that, the descriptor's
 * stat size, and is checked against the caller's limit. Any failure after opening closes the
 * descriptor before rethrowing, so the caller owns it only on success.
 */
package app.dalderen.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

object GlimSegmentedSourceOpener {
    fun open(
        context: Context,
        rawUri: String,
        maximumBytes: Long,
    ): GlimSegmentedSource {
        // The upper bound is 2 GiB (2_147_483_648 bytes), and a zero or negative limit is rejected
        // before anything is opened.
        require(maximumBytes in 1L..2_147_483_648L) { "source-limit" }
        val uri = Uri.parse(rawUri)
        require(uri.scheme == ContentResolver.SCHEME_CONTENT || uri.scheme == ContentResolver.SCHEME_FILE) {
            "source-uri"
        }
        val descriptor =
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val source =
                    File(
                        uri.path ?: throw IOException("source-uri"),
                    )
                if (
                    !mediaV2AllowedLocalSource(
                        source,
                        context.cacheDir,
                        context.noBackupFilesDir,
                    )
                ) throw IOException("source-open")
                ParcelFileDescriptor.open(source.canonicalFile, ParcelFileDescriptor.MODE_READ_ONLY)
            } else context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("source-open")
        try {
            val metadataSize =
                if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    querySize(
                        context.contentResolver,
                        uri,
                    )
                } else {
                    -1L
                }
            // Example: a provider reporting 0 with a stat size of 5000 gives 5000, and if neither
            // value is positive the size is -1.
            val trustedSize =
                listOf(
                    metadataSize,
                    descriptor.statSize,
                ).firstOrNull { it > 0L } ?: -1L
            GlimSegmentedMediaLimits.sourceBytes(trustedSize, maximumBytes)
            // Seekability is probed by reading the current offset and seeking back to it; on a
            // pipe or socket lseek throws, which yields false.
            val seekable = runCatching {
                val current = Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_CUR)
                Os.lseek(descriptor.fileDescriptor, current, OsConstants.SEEK_SET)
                true
            }.getOrDefault(false)
            return GlimSegmentedSource(uri, trustedSize, seekable, descriptor)
        } catch (error: Exception) {
            descriptor.close()
            throw error
        }
    }

    private fun querySize(
        resolver: ContentResolver,
        uri: Uri,
    ): Long = runCatching {
        resolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getLong(index) else -1L
        } ?: -1L
    }.getOrDefault(-1L)
}
