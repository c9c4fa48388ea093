/*
 * Routes many unrelated callback interfaces through one object. The integer type picks the branch,
 * and the untyped source is cast to whatever that branch needs, so a mismatched type and source
 * pairing fails with ClassCastException only when the callback runs. Methods that switch on type
 * send every unlisted value to their default branch. Methods without a switch cast source whatever
 * the type is. The object holds only these two values and keeps no state between calls. The send
 * path posts a gzipped JSON batch and turns connection failures, encoding failures and redirects
 * into SendResponse values instead of exceptions.
 */
package app.dalderen.bridge

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import app.dalderen.media.SvoiChatDecoderFactory
import audio.AudioInput
import backend.TransportBackend
import batches.LogResponseParser
import batches.RequestBatch
import camera.FocusPipeline
import camera.PostCaptureTask
import camera.PreCaptureTask
import camera.ResultListener
import camera.StillCaptureRequest
import camerafutures.FutureFunction
import camerafutures.ImmediateFutures
import camerafutures.TimedFuture
import capture.CaptureSubmitter
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.C_2
import com.google.firebase.messaging.E_2
import com.google.firebase.messaging.o_2
import com.google.firebase.messaging.s_2
import conditions.ResultCheck
import contexts.TransportTarget
import cueencoding.CueEncoding
import app.dispatch2.DispatchTask
import encodingerrors.EncodingError
import eventstore.EventStore
import expo.modules.location.LocationModule
import expo.modules.location.taskConsumers.LocationTaskConsumer
import expo.modules.video.FullscreenPlayerActivity
import functions.ValueFunction
import futures.Completer
import futures.CompleterResolver
import holders.Holder
import insets.InsetsListener
import insets.WindowInsetsWrapper
import installations.InstallationsClient
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jsonencoding.JsonEncoderConfig
import jsonencoding.JsonObjectWriter
import lambdas.FutureLambda
import listeners.ErrorListener
import logging.TransportLog
import lookup.LongLookup
import app.media2.MediaTask
import metrics.DropReason
import metrics.MetricsSnapshot
import playback.PlaybackConsumer
import preview.TextureViewPreview
import requests.UploadTask
import responses.SendResponse
import app.tasks3.TaskRunnable
import runnables.ToggleListener
import schema.SchemaCallback
import sinks.CueSink
import sqlite.OpenHelper
import sqlite.OpenHelperConfig
import sqlite.OpenHelperFactory
import sqlitedb.DatabaseOpenHelper
import subtitles.CueBatch
import subtitles.SubtitleCollector
import subtitles.TimedCues
import support.Suppliers
import tokens.TokenClient
import transport.GuardedWork
import transport.SendFunction
import transport.TransportCallback

/**
 * One callback object for many call sites: [type] selects the behaviour and
 * [source] holds the object that behaviour works on.
 */
class CallbackDispatcher(val type: Int, val source: Any) : SendFunction, FutureFunction, MediaCodecSelector,
    CompleterResolver, GuardedWork, TransportCallback, ValueFunction, OpenHelperFactory, ErrorListener,
    PlaybackConsumer, InsetsListener, ToggleListener {

    /**
     * Keeps only the submitter as source. Type 28 is not matched in attachCompleter, so it reaches
     * the default branch, which casts source to CaptureSubmitter and submits a still capture.
     */
    constructor(pipeline: FocusPipeline, submitter: CaptureSubmitter) : this(28, submitter)

    /**
     * Hands the completer to the work chosen by type and returns a fixed label string for each
     * branch. Depending on the branch, the completer is completed at once, stored, or passed on to
     * be completed later by other code.
     */
    override fun attachCompleter(completer: Completer): Any {
        when (type) {
            3 -> {
                val audioInput = source as AudioInput
                val executor = audioInput.executor
                // The MediaTask is queued on the audio input's own executor, so this returns
                // before that task runs and before the completer is finished.
                executor.execute(MediaTask(29, audioInput, completer))
                return "AudioSource-release"
            }
            14 -> {
                val preview = source as TextureViewPreview
                // Only stores the completer; completing it is left to whatever later reads the
                // preview's nextFrameCompleter.
                preview.nextFrameCompleter.set(completer)
                return "textureViewImpl_waitForNextFrame"
            }
            26 -> {
                val task = source as PreCaptureTask
                // The precapture trigger receives the completer first and the state flag is set
                // afterwards, so the flag marks that a trigger was issued for this task.
                task.control.focusControl.triggerPrecapture(completer)
                task.state.precaptureTriggered = true
                return "AePreCapture"
            }
            27 -> {
                val task = source as PostCaptureTask
                task.control.torchControl.reset()
                // Completes with null right after the torch reset, so the future from this branch
                // is already done when attachCompleter returns.
                completer.complete(null)
                return "invokePostCaptureFuture"
            }
            else -> {
                val submitter = source as CaptureSubmitter
                // Reached for type 28 and for any other unlisted type; the request carries the
                // completer and the value 0.
                submitter.submit(StillCaptureRequest(completer, 0))
                return "submitStillCapture"
            }
        }
    }

    /**
     * Runs one database job chosen by type. Types 15 to 17 each work inside a single transaction
     * that commits only if setTransactionSuccessful is reached; otherwise endTransaction in
     * finally rolls everything back.
     */
    override fun execute(): Any? {
        when (type) {
            15 -> {
                val store = source as EventStore
                // The s_2 fields are set to fixed starting values, and the same builder and map
                // are handed to the DispatchTask that readCursor uses for the rows.
                val builder = s_2()
                builder.y = null
                builder.X = ArrayList<Any?>()
                builder.Y_3 = null
                builder.x = ""
                val map = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                database.beginTransaction()
                val metrics = try {
                    // readCursor walks the log_event_dropped rows with the DispatchTask. If it
                    // throws, or its result fails the MetricsSnapshot cast, the commit is skipped
                    // and the transaction rolls back.
                    val result = EventStore.readCursor(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        DispatchTask(store, map, builder, 21)
                    ) as MetricsSnapshot
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            16 -> {
                val store = source as EventStore
                // Cutoff is now minus the configured age. For example, now 1,000,000 ms with
                // cleanupAgeMs 600,000 gives 400,000, so events stamped before 400,000 ms are
                // counted and then deleted.
                val cutoff = store.clock.getTime() - store.config.cleanupAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                val deleted = try {
                    // The same args array feeds both the count query and the delete, so the
                    // dropped counts recorded match the rows removed in this transaction.
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Each transport name gets one recordDropped call carrying its whole
                            // count, made before the rows are deleted.
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        // Closing in finally releases the cursor even when recordDropped throws;
                        // in that case the commit is also skipped.
                        cursor.close()
                    }
                    // Returns the number of deleted rows, which is 0 when nothing is older than
                    // the cutoff.
                    val result = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            17 -> {
                // Here source is a Holder rather than the store itself; its value is cast to
                // EventStore at the time this runs.
                val store = (source as Holder).value as EventStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping the upload time share one
                    // transaction, so either both take effect or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Default branch: source is the s_2 builder, and builder.y and builder.X are cast
                // to EventStore and UploadTask for this call.
                val builder = source as s_2
                @Suppress("UNCHECKED_CAST")
                val targets = (builder.y as EventStore).runInTransaction(o_2(8)) as Iterable<TransportTarget>
                for (target in targets) {
                    (builder.X as UploadTask).upload(target, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Receives one cue batch. Type 21 stores it and may output it; any other type forwards it
     * unchanged to a CueSink.
     */
    override fun accept(value: Any?) {
        when (type) {
            21 -> {
                val collector = source as SubtitleCollector
                val batch = value as CueBatch
                // Cues are encoded together with the batch duration and keyed by the batch start
                // time.
                val timedCues = TimedCues(batch.startTimeUs, CueEncoding.encode(batch.cues, batch.durationUs))
                // The entry is always kept, even when it is not output now.
                collector.entries.add(timedCues)
                val outputStartTimeUs = collector.outputStartTimeUs
                // Output happens when outputStartTimeUs still holds the sentinel
                // -9223372036854775807 or the batch ends at or after it. With an output start of
                // 5,000,000 µs, a batch ending at 4,000,000 µs is kept but not output, while one
                // ending at 5,000,000 µs is output.
                if (outputStartTimeUs == -9223372036854775807L || batch.endTimeUs >= outputStartTimeUs) {
                    collector.output(timedCues)
                }
            }
            else -> (source as CueSink).onCues(value as CueBatch)
        }
    }

    /**
     * Looks up a Long key in the LongLookup; value must be a non-null Long, otherwise the cast
     * throws.
     */
    override fun transform(value: Any?): Any? {
        val container = source as LongLookup
        return container.get(value as Long)
    }

    /**
     * Any toggle, on or off, finishes the fullscreen player activity.
     */
    override fun onToggle(enabled: Boolean) {
        val activity = source as FullscreenPlayerActivity
        activity.finish()
    }

    /**
     * Builds a DatabaseOpenHelper from the captured Context and the configuration's name and
     * callback, passing true for both flags.
     */
    override fun create(configuration: OpenHelperConfig): OpenHelper {
        val context = source as Context
        val name = configuration.name as String?
        val callback = configuration.callback as SchemaCallback
        // Null and empty names are rejected with IllegalArgumentException before any helper is
        // built.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return DatabaseOpenHelper(context, name, callback, true, true)
    }

    /**
     * Passes the captured decoder list, the mime type and both flags to selectDecoders, in a
     * different order than received, and returns its list.
     */
    override fun d(requiresSecure: Boolean, requiresTunneling: Boolean, mimeType: String?): List<*> {
        @Suppress("UNCHECKED_CAST")
        val decoderInfos = source as ArrayList<MediaCodecInfo>
        return SvoiChatDecoderFactory.Companion.selectDecoders(decoderInfos, mimeType, requiresSecure, requiresTunneling)
    }

    @Throws(IOException::class)
    fun send(request: UploadTask): SendResponse {
        val uploader = source as TransportBackend
        val url = request.url as URL
        val requestTag = "TRuntime." + "CctTransportBackend"
        // Level 4 is INFO, so the URL is logged only when that level is enabled for the tag.
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms, while the read timeout comes from the
        // backend.
        connection.connectTimeout = 30000
        connection.readTimeout = uploader.readTimeout
        connection.doOutput = true
        // Redirects are not followed here; 301, 302 and 307 are handed back to the caller with the
        // Location URL.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is added only when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Leaving the gzip block closes the compressor, which finishes the compressed body
            // before the response code is read below.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val encoderHolder = uploader.encoderHolder
                    val batch = request.body as RequestBatch
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = encoderHolder.config as JsonEncoderConfig
                    val objectWriter = JsonObjectWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues
                    )
                    // The batch is encoded with the configured encoders. The writer is closed and
                    // flushed inside the gzip block so all JSON reaches the compressor.
                    objectWriter.add(batch)
                    objectWriter.close()
                    objectWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // Connection failures become status 500 with no redirect and zero wait, rather than an
            // exception.
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return SendResponse(500, null, 0L)
        } catch (e: EncodingError) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        } catch (e: IOException) {
            // This catch comes after ConnectException and UnknownHostException, which are
            // IOException subtypes, so those keep their 500 mapping and only other I/O failures
            // while writing become 400.
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResponse(400, null, 0L)
        }
        // Reading the response code can throw IOException; it sits outside the try, so such a
        // failure propagates from send.
        val responseCode = connection.responseCode
        val statusTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Redirect responses carry the Location header as a URL and a wait of 0.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val headerField = connection.getHeaderField("Location")
            return SendResponse(responseCode, URL(headerField), 0L)
        }
        // Any other non-200 status, including other 2xx codes, returns just the code without
        // reading a body.
        if (responseCode != 200) {
            return SendResponse(responseCode, null, 0L)
        }
        val inputStream = connection.inputStream
        inputStream.use {
            // The body is gunzipped only when the response declares gzip encoding; otherwise it is
            // parsed as received.
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use {
                // The wait comes from the parsed response body and is returned together with the
                // 200 status.
                val nextRequestMillis = LogResponseParser.parse(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis
                return SendResponse(responseCode, null, nextRequestMillis)
            }
        }
    }

    override fun onError(e: Exception) {
        val module = source as LocationModule
        LocationModule.c(module, e)
    }

    /**
     * On the path where l() is false and the g() exception message contains FID_ALREADY_USED:, the
     * installation store file is deleted and a new fetchToken task is returned in place of the
     * input task. Every other case returns the input task as is.
     */
    override fun continueTask(task: Task<*>): Any {
        val client = source as TokenClient
        var current: Task<*> = task
        if (!current.l()) {
            val e = current.g()
            if (e != null &&
                !TextUtils.isEmpty(e.message) &&
                e.message!!.contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")
                val installations = client.installations as InstallationsClient
                val cache = installations.store.getFile()
                // The file is deleted before fetchToken is called, and only once per call, so a
                // failure of the new task is returned rather than retried here.
                cache.delete()
                current = client.fetchToken()
            }
        }
        return current
    }

    /**
     * Sets the root view's height to the top value of the insets for type 129 and returns the same
     * insets object.
     */
    override fun onApplyInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper {
        val activityRootView = source as View
        val navInset = insets.impl.getInsets(129)
        // A view without layout params throws NullPointerException before any height is changed.
        val params = activityRootView.layoutParams
            ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
        params.height = navInset.top
        // Assigning the params back is what applies the new height to the view.
        activityRootView.layoutParams = params
        return insets
    }

    /**
     * Types 6 to 8 ignore the task; only the default LocationTaskConsumer branch receives it.
     */
    override fun onComplete(task: Task<*>) {
        when (type) {
            6 -> C_2.b(source as Intent)
            7 -> (source as E_2).b.d(null)
            // cancel(false) cancels the scheduled future without interrupting it if it is already
            // running.
            8 -> (source as ScheduledFuture<*>).cancel(false)
            else -> LocationTaskConsumer.b(source as LocationTaskConsumer, task)
        }
    }

    /**
     * Type 1 forwards the value to a FutureLambda. Every other type treats source as a
     * FocusPipeline and the value as an optional Boolean.
     */
    override fun apply(value: Any?): ListenableFuture<*> {
        return when (type) {
            1 -> (source as FutureLambda).invoke(value) as ListenableFuture<*>
            else -> {
                val pipeline = source as FocusPipeline
                val enabled = value as Boolean?
                val future: ListenableFuture<*>
                // Only a true value starts waiting; false or null returns ImmediateFutures.EMPTY
                // at once.
                if (enabled == true) {
                    val timeoutNanos = pipeline.timeoutNanos
                    val scheduler: ScheduledExecutorService = pipeline.scheduler
                    val cameraControl = pipeline.cameraControl
                    val check = ResultCheck(8)
                    // The timeout is converted from nanoseconds to milliseconds, truncating:
                    // 2,000,500,000 ns gives 2,000 ms.
                    val toMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos)
                    val listener = ResultListener(check)
                    // The listener is registered with camera control before its future is read.
                    // The TaskRunnable holding the control and listener runs on the control's
                    // executor once that future completes.
                    cameraControl.addResultListener(listener)
                    val removal = TaskRunnable(10, cameraControl, listener)
                    val executor = cameraControl.executor
                    val listenerFuture = listener.future
                    listenerFuture.delegate.addListener(removal, executor)
                    future = Suppliers.toFuture(TimedFuture(listenerFuture, scheduler, toMillis, 1))
                } else {
                    future = ImmediateFutures.EMPTY
                }
                future
            }
        }
    }
}
