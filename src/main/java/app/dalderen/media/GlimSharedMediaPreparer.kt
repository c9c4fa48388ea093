/*
 * Routes image and video preparation for one context. Images go to an SvoiImagePreparer built up
 * front, and videos go to an SvoiVideoEncoder created lazily under videoLock. close sets the
 * closed flag under that lock, after which encoder requests fail with IllegalStateException. Each
 * encode calls active before and after the work, and if the later call throws, the produced file
 * is deleted.
 */
package app.dalderen.media

import android.content.Context
import android.net.Uri
import java.io.File

class GlimSharedMediaPreparer(
    private val context: Context,
) {
    private val images = SvoiImagePreparer()
    private var videos: SvoiVideoEncoder? = null
    private val videoLock = Any()
    @Volatile private var closed = false

    /**
     * Creating the encoder inside the lock keeps two callers from each building one, and checking
     * closed there means none is created after close.
     */
    private fun videoEncoder(): SvoiVideoEncoder =
        synchronized(videoLock) {
            check(!closed)
            videos ?: SvoiVideoEncoder().also { videos = it }
        }

    fun cancel(id: String) {
        images.cancel(id)
        synchronized(videoLock) { videos?.cancel(id) }
    }

    fun close() {
        synchronized(videoLock) {
            closed = true
            images.close()
            videos?.close()
        }
    }

    fun image(
        id: String,
        uri: String,
        options: Map<String, Any?>,
        active: () -> Unit,
    ): Map<String, Any> = images.prepare(context, id, uri, options, active)

    fun isAnimatedImage(
        uri: String,
        mime: String,
        active: () -> Unit,
    ): Boolean {
        check(!closed)
        active()
        val source = Uri.parse(uri)
        require(source.scheme == "file")
        // Canonicalizing before the prefix test stops ".." segments from escaping the cache
        // directory; the file must also be regular and 1 byte to 20 MiB in size.
        val file = File(requireNotNull(source.path)).canonicalFile
        require(
            file.isFile &&
                file.path.startsWith(context.cacheDir.canonicalPath + File.separator) &&
                file.length() in 1L..20_971_520L,
        )
        // A normal return from verify means a still image, SvoiAnimatedImageException signals an
        // animated one, and any other exception propagates.
        return try {
            SvoiStillImageFormat.verify(file, mime, active)
            false
        } catch (_: SvoiAnimatedImageException) {
            active()
            true
        }
    }

    fun inspectVideo(
        uri: String,
        maxBytes: Long,
    ): Map<String, Double> = videoEncoder().inspect(context, uri, maxBytes)

    fun inspectChatVideo(
        uri: String,
        maxBytes: Long,
    ): Map<String, Any> = videoEncoder().inspectChat(context, uri, maxBytes)

    suspend fun chatVideo(
        id: String,
        uri: String,
        options: Map<String, Any?>,
        active: () -> Unit,
    ): String {
        check(!closed)
        active()
        val encoded = videoEncoder().encodeChat(
            context,
            id,
            uri,
            SvoiChatVideoArguments.parse(options),
        )
        return try {
            active()
            encoded
        } catch (error: Throwable) {
            // This is reached when the second active call throws; the encoded URI is parsed back
            // to a path so the finished output is not left on disk.
            Uri.parse(encoded).path?.let(::File)?.delete()
            throw error
        }
    }

    suspend fun video(
        id: String,
        uri: String,
        options: Map<String, Any?>,
        active: () -> Unit,
    ): String {
        check(!closed)
        active()
        // Options are parsed before the encoder is requested, so malformed options fail without
        // creating one.
        val args = SvoiVideoArguments.parse(options)
        val encoder = videoEncoder()
        val encoded = encoder.encode(
            context,
            id,
            uri,
            args.edge,
            args.shortEdge,
            args.bitrate,
            args.audioBitrate,
            args.duration,
            args.round,
            args.inputMaxBytes,
            args.outputMaxBytes,
        )
        return try {
            active()
            encoded
        } catch (error: Throwable) {
            Uri.parse(encoded).path?.let(::File)?.delete()
            throw error
        }
    }
}
