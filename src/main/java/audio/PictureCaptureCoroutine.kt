/*
 * Saves a captured picture and reports the result, either writing the raw bytes as they are or
 * decoding, re-orienting and recompressing them first. savePicture picks one path, and both paths
 * return a result Bundle, or null after they have already rejected the promise. savePicture then
 * resolves the promise with the Bundle or, in fast mode, sends it to the task's sink. The object
 * also holds helpers that stop audio playback, drain a stream source, close an HTTP response and
 * start cleanup for video players.
 */
package audio

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import androidx.media3.exoplayer.ExoPlayer
import camera.CaptureTask
import expo.modules.audio.AudioModule
import expo.modules.camera.PictureFormat
import expo.modules.camera.PictureOptions
import expo.modules.camera.PictureRef
import expo.modules.kotlin.Promise
import failures.PictureException
import imaging.ExifUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import app.imagepicker.loader.CaptureFailure
import loader.DiagnosticRecorder
import metadata.ExifEditor
import okhttp3.Response
import playback.VideoPlayerRegistry
import source.StreamSource
import storage.ImageFileWriter
import video.PlayerCleanupAction

internal object PictureCaptureCoroutine
{
    fun stopAllAudio(audio: AudioModule)
    {
        // Audio focus is released before the players, playlists and recorders are touched; each
        // player and playlist entry's X is cast to ExoPlayer before stop is called.
        audio.releaseAudioFocus()
        audio.players.values.forEach { x -> (x.X as ExoPlayer).stop() }
        audio.playlists.values.forEach { x -> (x.X as ExoPlayer).stop() }
        audio.recorders.values.forEach { x -> x.C0() }

        // The shared capture registry is cleared only after every audio object has been visited.
        ActiveCaptureRegistry.items.clear()
    }

    // Calls the block and returns its result with no added handling, so an OutOfMemoryError thrown
    // inside reaches the caller's catch.
    inline fun <R> runBlock(block: () -> R): R = block()

    // True for any result that is not a CaptureFailure.
    inline fun isNotCaptureFailure(result: DiagnosticRecorder): Boolean = result !is CaptureFailure

    fun savePicture(task: CaptureTask): Unit
    {
        val file = task.file
        val bytes = task.bytes
        val promise = task.promise
        val options = task.options

        // Both branches return null once they have rejected the promise, so null means the caller
        // has nothing left to deliver.
        val imageProperties = if (options.skipProcessing)
        {
            saveUnprocessed(file, bytes, options, promise)
        }
        else
        {
            processImage(task)
        }

        // With pictureRef set, processImage has already resolved the promise with a PictureRef, so
        // the Bundle is not delivered a second time.
        if (!options.pictureRef && imageProperties != null)
        {
            if (options.fastMode)
            {
                val bridgeFns = Bundle().apply {
                    // This runs outside any try, so a missing id throws an
                    // IllegalArgumentException to the caller instead of rejecting the promise.
                    putInt("id", requireNotNull(options.id).toInt())
                    putBundle("data", imageProperties)
                }

                // In fast mode the promise is not resolved here; the sink gets the result wrapped
                // together with the request id.
                task.fastModeSink.send(bridgeFns)
            }
            else
            {
                promise.resolve(imageProperties)
            }
        }
    }

    private fun saveUnprocessed(
        file: File,
        bytes: ByteArray,
        options: PictureOptions,
        promise: Promise
    ): Bundle?
    {
        try
        {
            ByteArrayOutputStream().use { imageData ->
                imageData.write(bytes)

                // The bytes are written unchanged, so width and height come from the written
                // file's EXIF tags, not from decoding.
                val filePath = ImageFileWriter.write(file, imageData, options.imageType.toExtension())
                val imageUri = Uri.fromFile(File(filePath)).toString()
                val exif = ExifEditor(filePath)

                return Bundle().apply {
                    putString("uri", imageUri)
                    putInt("width", exif.getInt(-1, ExifInterface.TAG_IMAGE_WIDTH))
                    putInt("height", exif.getInt(-1, ExifInterface.TAG_IMAGE_LENGTH))

                    if (options.exif)
                    {
                        putBundle("exif", ExifUtils.toBundle(exif))
                    }
                    if (options.base64)
                    {
                        // Encodes the original capture bytes, because no re-encoding happens on
                        // this path.
                        putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    }
                }
            }
        }
        catch (e: IOException)
        {
            // IOException is caught before the general Exception so it gets its own message; both
            // cases fall through to return null.
            promise.reject("E_TAKING_PICTURE_FAILED", "An unknown I/O exception has occurred.", e)
            e.printStackTrace()
        }
        catch (e: Exception)
        {
            promise.reject("E_TAKING_PICTURE_FAILED", "An unknown exception has occurred.", e)
            e.printStackTrace()
        }

        return null
    }

    private fun processImage(task: CaptureTask): Bundle?
    {
        val file = task.file
        val bytes = task.bytes
        val promise = task.promise
        val options = task.options
        val flipOrientation = task.flipOrientation

        try
        {
            ByteArrayInputStream(bytes).use { input ->
                val properties = Bundle()
                // EXIF is read from the in-memory bytes, and the edits made here are later copied
                // onto the recompressed file.
                val exif = ExifEditor(input)

                val additionalExif = options.additionalExif
                if (additionalExif != null)
                {
                    // Added values are applied before the orientation is read, so an orientation
                    // given here is the one that gets flipped and passed to decode.
                    ExifUtils.applyAdditional(exif, additionalExif)
                }

                val currentOrientation =
                    exif.getInt(ExifInterface.ORIENTATION_NORMAL, ExifInterface.TAG_ORIENTATION)
                if (flipOrientation)
                {
                    // Store the mirrored counterpart of the current orientation
                    val flippedOrientation = when (currentOrientation)
                    {
                        // The pairs map both ways, so flipping twice returns the original, for
                        // example ROTATE_90 to TRANSPOSE and back; unknown values become
                        // UNDEFINED.
                        ExifInterface.ORIENTATION_NORMAL -> ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifInterface.ORIENTATION_NORMAL
                        ExifInterface.ORIENTATION_ROTATE_180 -> ExifInterface.ORIENTATION_FLIP_VERTICAL
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifInterface.ORIENTATION_ROTATE_180
                        ExifInterface.ORIENTATION_TRANSPOSE -> ExifInterface.ORIENTATION_ROTATE_90
                        ExifInterface.ORIENTATION_ROTATE_90 -> ExifInterface.ORIENTATION_TRANSPOSE
                        ExifInterface.ORIENTATION_TRANSVERSE -> ExifInterface.ORIENTATION_ROTATE_270
                        ExifInterface.ORIENTATION_ROTATE_270 -> ExifInterface.ORIENTATION_TRANSVERSE
                        else -> ExifInterface.ORIENTATION_UNDEFINED
                    }
                    // Only the EXIF data gets the flipped value; decode below still receives the
                    // unflipped currentOrientation.
                    exif.set(ExifInterface.TAG_ORIENTATION, flippedOrientation.toString())
                }

                var sampleSize = 1
                var outOfMemoryError: OutOfMemoryError? = null
                var bitmap: Bitmap? = null

                // Retry decoding at a halved resolution after each out-of-memory failure
                val bitmapOptions = BitmapFactory.Options()
                // With maxDownsampling 4, the loop tries inSampleSize 1, 2 and 4; the next value,
                // 8, ends the loop with bitmap still null. A limit below 1 makes no attempt, and
                // the rejection then carries a null error.
                while (sampleSize <= options.maxDownsampling)
                {
                    try
                    {
                        // The same Options instance is reused across attempts, and only
                        // inSampleSize changes.
                        bitmapOptions.inSampleSize = sampleSize
                        bitmap = runBlock { task.decode(bytes, currentOrientation, options, bitmapOptions) }
                        break
                    }
                    catch (e: OutOfMemoryError)
                    {
                        outOfMemoryError = e
                        sampleSize *= 2
                    }
                }

                // Null here means no decode attempt produced a bitmap.
                if (bitmap == null)
                {
                    promise.reject(
                        "ERR_CAMERA_OUT_OF_MEMORY",
                        "Cannot allocate enough space to process the taken picture.",
                        outOfMemoryError
                    )

                    return null
                }

                if (options.exif)
                {
                    properties.putBundle("exif", ExifUtils.toBundle(exif))
                }

                // These are the decoded bitmap's dimensions, so they are reduced by any
                // downsampling that was used.
                properties.putInt("width", bitmap.width)
                properties.putInt("height", bitmap.height)

                if (options.pictureRef)
                {
                    // No file is written in this mode; the bitmap goes to the promise and the
                    // returned properties are not delivered again.
                    promise.resolve(PictureRef(bitmap, task.runtime))
                    return properties
                }

                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    val format = if (options.imageType == PictureFormat.PNG)
                    {
                        Bitmap.CompressFormat.PNG
                    }
                    else
                    {
                        Bitmap.CompressFormat.JPEG
                    }

                    // Quality is scaled and truncated, for example 0.85 becomes 85.
                    bitmap.compress(format, (100 * options.quality).toInt(), byteArrayOutputStream)

                    val filePath =
                        ImageFileWriter.write(file, byteArrayOutputStream, options.imageType.toExtension())

                    // The bitmap is recycled once its compressed bytes have been written, and it
                    // is not read after this point.
                    bitmap.recycle()

                    if (options.exif)
                    {
                        // The compressed output does not carry the edited EXIF, so every listed
                        // tag that has a non-null value in the source is copied onto the written
                        // file and then saved.
                        val exifProcessed = ExifEditor(filePath)
                        ExifUtils.TAGS
                            .forEach { t -> exif.get(t[1])?.let { tag -> exifProcessed.set(t[1], tag) } }
                        exifProcessed.save()
                    }

                    val imageUri = Uri.fromFile(File(filePath)).toString()
                    properties.putString("uri", imageUri)
                    properties.putString("format", options.imageType.toExtension())

                    if (options.base64)
                    {
                        // Encodes the recompressed bytes, not the original capture.
                        properties.putString(
                            "base64",
                            Base64.encodeToString(
                                byteArrayOutputStream.toByteArray(),
                                Base64.NO_WRAP
                            )
                        )
                    }
                }

                return properties
            }
        }
        catch (e: Exception)
        {
            // Branches are checked in order, and each one rejects once; a PictureException is
            // rejected with itself so that its own code and message are kept.
            when (e)
            {
                is Resources.NotFoundException ->
                    promise.reject(
                        "E_TAKING_PICTURE_FAILED",
                        "Documents directory of the app could not be found.",
                        e
                    )

                is IOException ->
                    promise.reject("E_TAKING_PICTURE_FAILED", "An unknown I/O exception has occurred.", e)

                is IllegalArgumentException ->
                    promise.reject(
                        "E_TAKING_PICTURE_FAILED",
                        "An incompatible parameter has been passed in. ",
                        e
                    )

                is PictureException -> promise.reject(e)
                else -> promise.reject("E_TAKING_PICTURE_FAILED", "An unknown exception has occurred.", e)
            }

            // The trace is printed after the rejection, and the function then returns null.
            e.printStackTrace()
        }

        return null
    }

    fun closeResponse(response: Response)
    {
        response.close()
    }

    // Returns null when the source reports exhaustion; otherwise reads exactly buffer.size bytes,
    // so a buffer holding 10 bytes yields a 10-byte array.
    fun drainSourceBuffer(source: StreamSource): ByteArray? =
        source.takeUnless { isConsumed ->
            isConsumed.isExhausted()
        }
            ?.let { source.buffer() }
            ?.let { buffer ->
                buffer.readByteArray(buffer.size)
            }

    fun cleanupVideoPlayers(
        videoPlayerRegistry: VideoPlayerRegistry
    )
    {
        // References whose target is gone, and players for which D0() is true, are skipped. Each
        // remaining player gets its own coroutine on the owner's scope, and none of them is
        // awaited.
        videoPlayerRegistry.playerReferences.forEach { reference ->
            reference.get()
                ?.takeUnless { player -> player.D0() }
                ?.let { player ->
                    videoPlayerRegistry.owner.scope.launch {
                        PlayerCleanupAction(player)
                    }
                }
        }
    }
}
