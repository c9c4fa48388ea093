/*
 * Bundles an open descriptor with its URI, byte size and seek flag; transformUri names that
 * descriptor as a file under /proc/self/fd but refuses non-seekable sources, and close releases
 * it.
 */
package app.dalderen.media

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import java.io.IOException

data class GlimSegmentedSource(
    val uri: Uri,
    val sizeBytes: Long,
    val seekable: Boolean,
    val descriptor: ParcelFileDescriptor,
) : Closeable {
    val transformUri: Uri
        get() {
            if (!seekable) throw IOException("media-v2-source-seekable")
            return Uri.fromFile(
                File("/proc/self/fd/${descriptor.fd}"),
            )
        }

    override fun close() = descriptor.close()
}
