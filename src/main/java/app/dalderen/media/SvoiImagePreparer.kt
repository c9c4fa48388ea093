/*
 * Downscales a local still image into a size-bounded JPEG in the app cache, keyed by a
 * caller-supplied id so that each preparation can be cancelled. prepare registers the id in
 * running under the pendingCancel lock. It then decodes the image at a size taken from the parsed
 * plan, writes the JPEG through a byte-counting stream, checks the result, and either records the
 * file in completed or deletes it when the plan keeps the original. cancel and close clear the
 * running flags, which checkActive polls between steps and on each write. Animated input is
 * returned unchanged.
 */
package app.dalderen.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SvoiImagePreparer {
    /**
     * True while an id is being prepared, and false once cancel or close has reached it. prepare's
     * finally removes the entry.
     */
    private val running = ConcurrentHashMap<String, Boolean>()
    // Ids cancelled before their preparation started; also guards the other shared state.
    private val pendingCancel = LinkedHashSet<String>()
    // Prepared output files still owned by this preparer, keyed by id.
    private val completed = LinkedHashMap<String, File>()
    /**
     * Volatile so that checkActive, running on decoder and writer callbacks, sees close without
     * taking the lock.
     */
    @Volatile private var closed = false

    /**
     * Throws when the preparer is closed, the id has been cancelled or unregistered, or the thread
     * is interrupted, then runs the caller's own check.
     */
    private fun checkActive(id: String, ownerActive: () -> Unit) {
        if (closed || running[id] != true || Thread.currentThread().isInterrupted) {
            throw IllegalStateException("Подготовка файла отменена. Файл не отправлен.")
        }
        ownerActive()
    }

    /**
     * A finished id has its file deleted and a running id has its flag cleared. Any other id is
     * remembered, so a later prepare with it fails at once.
     */
    fun cancel(id: String) {
        if (!Regex("[A-Za-z0-9_.-]{1,160}").matches(id)) return
        synchronized(pendingCancel) {
            completed.remove(id)?.delete()
            if (running.containsKey(id)) running[id] = false else {
                pendingCancel.add(id)
                // Keeps at most 64 remembered ids; adding a 65th drops the oldest in insertion
                // order.
                while (pendingCancel.size > 64) pendingCancel.remove(pendingCancel.first())
            }
        }
    }

    fun close() {
        closed = true
        // Running preparations fail at their next checkActive, and their catch block deletes any
        // output.
        running.replaceAll { _, _ -> false }
        synchronized(pendingCancel) {
            pendingCancel.clear()
            completed.values.forEach(File::delete)
            completed.clear()
        }
    }

    @Suppress("DEPRECATION")
    fun prepare(
        context: Context,
        id: String,
        uri: String,
        options: Map<String, Any?>,
        ownerActive: () -> Unit = {},
    ): Map<String, Any> {
        if (!Regex("[A-Za-z0-9_.-]{1,160}").matches(id)) throw IllegalArgumentException("Подготовка файла отменена. Файл не отправлен.")
        synchronized(pendingCancel) {
            // Rejects the id when the preparer is closed, when a cancel for it came first (which
            // consumes that cancel), or when the same id is already running.
            if (closed || pendingCancel.remove(id) || running.putIfAbsent(id, true) != null) {
                throw IllegalStateException("Подготовка файла отменена. Файл не отправлен.")
            }
        }
        // The returned function is called last, after the bitmap is recycled and the id is
        // unregistered.
        val leaseEntered = SvoiFileWorkPriority.enter()

        var source: Bitmap? = null
        var target: File? = null
        try {
            checkActive(id, ownerActive)
            val plan = SvoiImagePlan.parse(options)
            val parsed = Uri.parse(uri)
            if (parsed.scheme != "file") throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
            val input = File(requireNotNull(parsed.path)).canonicalFile
            val files = SvoiImageFiles(context.cacheDir, input, plan.inputMaxBytes)
            try {
                SvoiStillImageFormat.verify(input, plan.mime) { checkActive(id, ownerActive) }
            } catch (_: SvoiAnimatedImageException) {
                // Animated images are sent as they are.
                checkActive(id, ownerActive)
                return mapOf(
                    "uri" to uri,
                    "mime" to plan.mime,
                    "retainedOriginal" to true,
                    "width" to 0,
                    "height" to 0,
                )
            }
            // Set by the header callback to the original dimensions, which the result reports
            // instead of the decoded size.
            var bounds = Pair(0, 0)
            val decoded = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(input),
                ImageDecoder.OnHeaderDecodedListener { decoder, info, _ ->
                    checkActive(id, ownerActive)
                    bounds = Pair(info.size.width, info.size.height)
                    val size = plan.fit(info.size.width, info.size.height)
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    decoder.setTargetSize(size.first, size.second)
                },
            )
            source = decoded
            checkActive(id, ownerActive)
            val inputWidth = bounds.first
            val inputHeight = bounds.second
            val expected = plan.fit(inputWidth, inputHeight)
            // The decoded size must equal what fit gives for the original size; for example,
            // 1280x960 expected and 1281x960 decoded fails.
            if (decoded.width != expected.first || decoded.height != expected.second) {
                throw IllegalStateException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
            }

            val timestamp = System.currentTimeMillis()
            val randomId = UUID.randomUUID().toString().replace("-", "")
            val output = files.newOutput("glim-preview-$timestamp-$randomId.jpg")
            target = output
            check(output.createNewFile())
            // Fails the write as soon as the output would exceed the plan's limit.
            val bounded = object : FilterOutputStream(FileOutputStream(output)) {
                var count = 0L
                override fun write(value: Int) {
                    checkActive(id, ownerActive)
                    count += 1
                    // The count is raised before writing, so the byte that would pass the limit is
                    // never written.
                    if (count > plan.outputMaxBytes) {
                        throw IllegalStateException("Файл превышает ограничения сжатия. Файл не отправлен.")
                    }
                    out.write(value)
                }

                override fun write(bytes: ByteArray, offset: Int, length: Int) {
                    checkActive(id, ownerActive)
                    // Checked before writing: with a limit of 100, a count of 90 and a 20-byte
                    // chunk, 110 exceeds 100 and none of the chunk is written.
                    if (count + length > plan.outputMaxBytes) {
                        throw IllegalStateException("Файл превышает ограничения сжатия. Файл не отправлен.")
                    }
                    out.write(bytes, offset, length)
                    count += length
                }
            }
            bounded.use { stream ->
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, plan.quality, stream)) {
                    throw IllegalStateException("Не удалось сжать файл. Файл не отправлен.")
                }
            }
            checkActive(id, ownerActive)
            // Rejects an empty output as well as an oversized one.
            if (!(1..plan.outputMaxBytes).contains(output.length())) {
                throw IllegalArgumentException("Сжатие этого файла недоступно на этом устройстве. Файл не отправлен.")
            }
            SvoiStillImageFormat.verify(output, "image/jpeg") { checkActive(id, ownerActive) }
            val retain = plan.retainOriginal(input.length(), output.length(), inputWidth, inputHeight)
            if (retain) {
                // Clearing target stops the catch block from deleting the file a second time.
                check(output.delete())
                target = null
            }
            checkActive(id, ownerActive)
            synchronized(pendingCancel) {
                // A cancel or close that arrived after the last checkActive fails here, and the
                // catch deletes the output.
                check(!closed && running[id] == true)
                if (!retain) {
                    completed[id] = output
                    // Tracks at most 64 finished files, dropping the oldest entry from the map.
                    while (completed.size > 64) completed.remove(completed.keys.first())
                }
            }
            return mapOf(
                "uri" to if (retain) uri else Uri.fromFile(output).toString(),
                "mime" to if (retain) plan.mime else "image/jpeg",
                "retainedOriginal" to retain,
                "width" to inputWidth,
                "height" to inputHeight,
            )
        } catch (error: Throwable) {
            // Any failure, including cancellation, deletes output that has not been handed to the
            // caller.
            target?.delete()
            throw error
        } finally {
            try {
                source?.recycle()
                // Unregistered under the lock, so cancel sees either a running id or none; a later
                // cancel is remembered as pending.
                synchronized(pendingCancel) { running.remove(id) }
            } finally {
                leaseEntered()
            }
        }
    }
}
