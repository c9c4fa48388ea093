/*
 * Runs one of seven suspend jobs, chosen by taskKind, over four untyped slots that each job casts
 * to its own types. The jobs are: counting table observers and forwarding invalidations, storing a
 * secure-store item, three contact queries, concurrent video frame extraction, writing a
 * compressed bitmap, and pushing a worker's foreground notification. invoke is the only entry
 * point, and its argument is interpreted per job as a flow collector, a coroutine scope or a frame
 * retriever. Jobs that produce a value return it from invoke, while the bitmap job passes its
 * Base64 text back through the Ref held in fourth.
 */
package app.tasks2

import app.dalderen.media.Mapper
import awaiting.awaitFuture
import execution.submitAsync
import expo.modules.contacts.next.domain.ContactRepository
import expo.modules.imagemanipulator.ManipulateOptions
import expo.modules.kotlin.modules.Module
import expo.modules.securestore.SecureStoreModule
import expo.modules.securestore.SecureStoreOptions
import expo.modules.video.VideoModule
import expo.modules.video.records.VideoThumbnailOptions
import fields.ContactField
import fields.DataField
import parsing.IdMapper
import specs.WorkDescription
import thumbnails.FrameTask
import timing.FrameTime
import updates.ForegroundUpdateTask
import updates.ForegroundUpdates
import updates.NotificationUpdater
import util.cursorSequence
import util.databaseContext
import util.queryAsync
import work.TaskWorker
import work.WorkLogger
import workers.awaitWithWorker
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.ContactsContract
import android.util.Base64
import androidx.work.ForegroundInfo
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Several coroutine bodies in one class; taskKind selects the one that runs.
class BackgroundTask(
    var first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    private val taskKind: Int
) : suspend (Any?) -> Any? {

    // Compression quality used by the bitmap task.
    private var flag: Int = 0

    /**
     * Leaves first null; job kind 1 casts first to SecureStoreModule and job kind 7 to TaskWorker,
     * so those kinds need the primary constructor.
     */
    constructor(second: Any?, third: Any?, fourth: Any?, taskKind: Int) :
        this(null, second, third, fourth, taskKind)

    /**
     * Fixes taskKind at 6 and maps path, options, bitmap and result into first to fourth; quality
     * is stored in flag after the primary constructor has run.
     */
    constructor(
        path: String,
        options: ManipulateOptions,
        bitmap: Bitmap,
        quality: Int,
        result: Ref.ObjectRef<String>
    ) : this(path, options, bitmap, result, 6) {
        flag = quality
    }

    /**
     * Any taskKind outside 0 to 6 falls through to runForeground, so an unexpected kind runs the
     * foreground job rather than failing.
     */
    override suspend fun invoke(arg: Any?): Any? {
        return when (taskKind) {
            0 -> {
                runTableTracking(arg as FlowCollector<Set<String>>)
            }
            1 -> {
                (first as SecureStoreModule).setItemImpl(
                    second as String,
                    third as String,
                    fourth as SecureStoreOptions,
                    false
                )
                Unit
            }
            2 -> queryDataRowIds(arg as CoroutineScope)
            3 -> queryContact(arg as CoroutineScope)
            4 -> queryContactData(arg as CoroutineScope)
            5 -> generateThumbnails(arg as MediaMetadataRetriever)
            6 -> {
                writeBitmap()
                Unit
            }
            else -> runForeground()
        }
    }

    /**
     * Waits for the worker's ForegroundInfo future, then submits a ForegroundUpdateTask on the
     * updater's executor and suspends until that future completes, returning its result.
     */
    private suspend fun runForeground(): Any? {
        val className = (second as WorkDescription).workerClassName
        val worker = first as TaskWorker
        val foregroundInfoAsync = worker.foregroundInfoAsync
        // A null ForegroundInfo throws IllegalStateException here, before anything is logged or
        // submitted.
        val info = awaitWithWorker(foregroundInfoAsync, worker) as ForegroundInfo?
            ?: error("Worker was marked important ($className) but did not provide ForegroundInfo")
        WorkLogger.get().log(ForegroundUpdates.TAG, "Updating notification for $className")
        val updater = third as NotificationUpdater
        val context = fourth as Context
        val id = worker.id
        val async = submitAsync(
            updater.taskExecutor.executor as QueuedExecutor,
            "setForegroundAsync",
            ForegroundUpdateTask(updater, id, info, context, 0)
        )
        return awaitFuture(async)
    }

    /**
     * Writes the compressed image to the file at path. With base64 set, it compresses a second
     * time into memory and stores the NO_WRAP Base64 text in the result Ref, which the caller
     * reads after invoke returns.
     */
    private fun writeBitmap() {
        FileOutputStream(first as String).use { out ->
            val options = second as ManipulateOptions
            val bitmap = third as Bitmap
            val format = options.format.compressFormat
            // flag holds the quality given to the bitmap constructor; the other constructors leave
            // it at 0.
            bitmap.compress(format, flag, out)
            if (options.base64) {
                ByteArrayOutputStream().use { outStream ->
                    bitmap.compress(format, flag, outStream)
                    (fourth as Ref.ObjectRef<String>).element =
                        Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)
                }
            }
        }
    }

    /**
     * Results come back in the same order as times, and an empty list of times gives an empty
     * list. If any frame task fails, awaitAll throws.
     */
    private suspend fun generateThumbnails(retriever: MediaMetadataRetriever): Any? {
        val times = second as List<FrameTime>
        val module: Module = third as VideoModule
        val options = fourth as VideoThumbnailOptions
        // One frame extraction per requested time, run concurrently.
        val thumbs = times.map { time ->
            module.appContext.f.async(block = FrameTask(retriever, time.value, options))
        }
        return thumbs.awaitAll()
    }

    /**
     * Reads every Data row of the given field's mime type for the contact id held in fourth, and
     * returns one field.read result per row, or an empty list.
     */
    private suspend fun queryContactData(scope: CoroutineScope): Any? {
        val field = third as DataField
        val resolver = (second as ContactRepository).a
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = field.projection()
        val selectionArgs = arrayOf(fourth as String, field.mimeType())
        return queryAsync(resolver, uri, projection, "contact_id = ? AND mimetype = ?", selectionArgs).use { cursor ->
            scope.ensureActive()
            buildList {
                while (cursor.moveToNext()) {
                    add(field.read(cursor))
                }
            }
        }
    }

    /**
     * Returns null when no contact has the given _id; otherwise only the first row is read.
     */
    private suspend fun queryContact(scope: CoroutineScope): Any? {
        val field = third as ContactField
        val resolver = (second as ContactRepository).a
        val uri = ContactsContract.Contacts.CONTENT_URI
        val projection = field.projection()
        val selectionArgs = arrayOf(fourth as String)
        return queryAsync(resolver, uri, projection, "_id = ?", selectionArgs).use { cursor ->
            scope.ensureActive()
            if (!cursor.moveToFirst()) {
                null
            } else {
                field.read(cursor)
            }
        }
    }

    /**
     * Finds the Data row ids of one contact across several mime types in a single IN query.
     */
    private suspend fun queryDataRowIds(scope: CoroutineScope): Any? {
        val dataFields = second as Set<DataField>
        // Duplicates are removed so that placeholders and arguments stay the same length. For
        // example, fields with mime types A, A and B give [A, B] and the arguments [id, A, B].
        val mimeTypes = dataFields.map { it.mimeType() }.distinct()
        val placeholders = mimeTypes.joinToString(",", transform = Mapper(22))
        val resolver = (third as ContactRepository).a
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf("_id")
        val selection = "contact_id = ? AND mimetype IN ($placeholders)"
        // The contact id comes first to match the first ? in the selection, followed by the mime
        // types in placeholder order.
        val selectionArgs = arrayOf(fourth as String) + mimeTypes.toTypedArray()
        return queryAsync(resolver, uri, projection, selection, selectionArgs).use { cursor ->
            scope.ensureActive()
            cursorSequence(cursor).map(Mapper(23)).map(IdMapper).toList()
        }
    }

    /**
     * Registers one observer on each table id, then forwards version changes until collection
     * ends. The counts are read and changed only while the ReentrantLock is held.
     */
    private suspend fun runTableTracking(collector: FlowCollector<Set<String>>) {
        val tables = third as IntArray
        val tracker = second as TableTracker
        val stateHolder = tracker.holder
        val mutex = stateHolder.owner as ReentrantLock
        // Count observers per table; a table going from 0 to 1 observer needs a sync.
        mutex.withLock {
            var stateChanged = false
            // A table id that appears twice in tables is counted twice.
            tables.forEachIndexed { _, tableId ->
                val counts = stateHolder.holder as LongArray
                val current = counts[tableId]
                counts[tableId] = current + 1
                if (current == 0L) {
                    stateHolder.flag = true
                    stateChanged = true
                }
            }
            // The lambda result becomes the withLock result, so the sync decision is taken with
            // the lock already released.
            stateChanged
        }.let { needsSync ->
            if (needsSync) {
                val context = databaseContext(tracker.database)
                // The sync finishes before collection starts, so the first version array already
                // reflects this observer.
                withContext(context, TrackerSyncTask(tracker, 1))
            }
        }
        // The finally block decrements the counts whether collection ends normally, throws or is
        // cancelled.
        try {
            tracker.executor.collect(
                TableInvalidationCollector(
                    previousVersions = Ref.ObjectRef(),
                    downstream = collector,
                    tableNames = fourth as Array<String>,
                    tableIds = tables
                )
            )
        } finally {
            // Release this observer; a table dropping to 0 observers needs a sync.
            mutex.withLock {
                tables.forEachIndexed { _, tableId ->
                    val counts = stateHolder.holder as LongArray
                    val current = counts[tableId]
                    counts[tableId] = current - 1
                    // Here only the flag is set; no TrackerSyncTask is launched in this block.
                    if (current == 1L) {
                        stateHolder.flag = true
                    }
                }
            }
        }
    }
}
