/*
 * Dispatches many unrelated callback interfaces through one object: the constructor stores an
 * integer kind plus two captured values, and each interface method casts target and argument to
 * the types its branch expects before doing the work. Methods serving several roles (resolve,
 * execute, accept, onController, handle, invoke, create) switch on kind, while the rest ignore it
 * and assume one fixed pair of captured types. The instance holds no mutable state of its own, so
 * correct behaviour depends on each creator pairing the kind with matching target and argument
 * types; a mismatch surfaces as a ClassCastException when the callback fires. The secondary
 * constructors fix the kind for 0, 14, 15 and 25.
 */
package app.dispatch2

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.os.Bundle
import android.os.Trace
import android.text.TextUtils
import android.view.Surface

import androidx.media3.common.Format
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.TransformationRequest
import androidx.media3.transformer.Transformer

import callbacks.IndexedRunnable

import camera.CameraControlHandle
import camera.DynamicRangeInfo
import camera.SurfaceRequestHandle
import camera.SurfaceRequestHandler
import camera.TransformInfo
import camera.TransformInfoListener

import cameraimpl.CaptureConfigImpl
import cameraimpl.CaptureRequestBundle
import cameraimpl.InternalCameraControl
import cameraimpl.ObservedSource
import cameraimpl.SourceObserver

import camerapicture.PictureListener

import collection.KeyedRequestMap

import com.facebook.react.devsupport.InspectorFlags
import com.facebook.react.devsupport.inspector.FrameTimingsObserver
import com.facebook.react.devsupport.inspector.TracingState
import com.facebook.react.devsupport.inspector.TracingStateListener
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactHostInspectorTarget
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.messaging.EnhancedIntentService

import compat.QueueItemDescription
import compat.SourceAdapter

import componentlookup.ComponentLookup

import components.ComponentFactory
import components.ComponentRegistration

import concurrent.CameraExecutors
import concurrent.FutureFactory

import dualprocessing.DualSurfaceProcessorImpl

import effects.CapturePipelineHost

import encoding.CodecScorer
import encoding.EncoderSupport
import encoding.ExportListener
import encoding.SnapshotResolver

import events.DropReason

import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions

import extraction.ExtractorSupplier

import extractor.Extractor
import extractor.ExtractorsFactory

import frametiming.FrameTimingsCallback

import futureadapter.FutureAdapter

import futures.Completer
import futures.FutureResolver

import futureutil.AsyncTransform
import futureutil.FutureHelpers
import futureutil.ImmediateFuture

import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import media.FormatInfo
import media.TimelineWindow
import media.TrackGroupInfo
import media.TrackOverride
import media.TrackSelectionParams

import mediasource.LoadData
import mediasource.PeriodId
import mediasource.SourceEventListener
import mediasource.SubtitleExtractorsConfig
import mediasource.UnsupportedSubtitleExtractor

import mediautil.ListenerEvent
import mediautil.MediaLog
import mediautil.MediaUtil
import mediautil.ValueConsumer

import opengl.GlChecks
import opengl.InputFormat

import persistence.SqliteEventStore

import platforminfo.VersionEntry

import previewview.CaptureResultCallback
import previewview.StreamStateObserver
import previewview.TextureViewImplementation

import processing.ProcessingCallback
import processing.SurfaceProcessorImpl

import runnables.GlInitRunnable

import source.SourceEventDispatcher

import synchronization.GuardedSection

import tasks.TaskCompleteListener
import tasks.TaskContinuation

import text.SubtitleTrackExtractor

import transform.FallbackEvent

import upload.EventUploader

import workutil.CancelFlagRunnable
import workutil.DirectExecutor
import workutil.GuardedTaskRunnable

/**
 * Shared callback object: [kind] selects the behaviour, [target] and [argument] hold the captured values.
 */
class DialogButtonListener(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : ControllerTask, ValueConsumer<Any?>, SessionTask<Any?>, SourceObserver, CodecScorer, ListenerEvent<Any?>,
    ExtractorSupplier, ExtractorsFactory, SurfaceRequestHandler, FutureResolver<Any?>, AsyncTransform<Any?, Any?>,
    TransformInfoListener, PictureListener, ComponentFactory<Any?>, TaskCompleteListener<Any?>,
    TaskContinuation<Any?, Any?>, GuardedSection<Any?>, TracingStateListener {

    /**
     * Each branch hands the completer to asynchronous work and returns a label (or Unit); the
     * future is completed later by that work, never inside this method.
     */
    override fun resolve(completer: Completer<Any?>): Any? {
        when (kind) {
            // Kind 14 queues GL renderer initialization through executeSafely together with
            // IndexedRunnable(9); the GlInitRunnable carries the completer, so finishing
            // initialization is what resolves the future.
            14 -> {
                val processor = target as SurfaceProcessorImpl
                val dynamicRange = argument as DynamicRangeInfo?
                val map = Collections.EMPTY_MAP
                processor.executeSafely(GlInitRunnable(processor, dynamicRange, completer), IndexedRunnable(9))
                return "Init GlRenderer"
            }
            // Kind 15 matches kind 14 step for step, differing only in taking a
            // DualSurfaceProcessorImpl as target.
            15 -> {
                val processor = target as DualSurfaceProcessorImpl
                val dynamicRange = argument as DynamicRangeInfo?
                val map = Collections.EMPTY_MAP
                processor.executeSafely(GlInitRunnable(processor, dynamicRange, completer), IndexedRunnable(9))
                return "Init GlRenderer"
            }
            // Kind 24 runs the captured block on the captured executor; the same AtomicBoolean,
            // starting false, is given to both the cancel listener and the task runnable, so they
            // act on one flag.
            24 -> {
                val executor = target as Executor
                val block = argument as () -> Any?
                val cancelled = AtomicBoolean(false)
                // The cancel listener is attached before the task is submitted, so a cancellation
                // arriving while the task is still queued already reaches the shared flag.
                completer.addCancelListener(CancelFlagRunnable(cancelled, 1), DirectExecutor.INSTANCE)
                executor.execute(GuardedTaskRunnable(cancelled, completer, block, 1))
                return Unit
            }
            // Kind 25 both appends the new result callback to the caller's list and registers it
            // on the camera control, so the list captured at construction holds every callback
            // this branch creates.
            25 -> {
                val control = target as CameraControlHandle
                val callbacks = argument as ArrayList<Any?>
                val callback = CaptureResultCallback(completer, control)
                callbacks.add(callback)
                (control as InternalCameraControl).addCaptureCallback(CameraExecutors.directExecutor(), callback)
                return "waitForCaptureResult"
            }
            else -> {
                // Any kind not matched above treats target as a TextureViewImplementation and
                // gives the surface to that view's current surface request, with the completer
                // wrapped in ProcessingCallback(5, ...).
                val textureView = target as TextureViewImplementation
                val surface = argument as Surface?
                com.bumptech.glide.d_2.a("TextureViewImpl", "Surface set on Preview.")
                textureView.surfaceRequest.provideSurface(
                    surface, CameraExecutors.directExecutor(), ProcessingCallback(5, completer)
                )
                return "provideSurface[request=" + textureView.surfaceRequest + " surface=" + surface + "]"
            }
        }
    }

    /**
     * Kind 27 deletes stored events by id; every other kind records dropped-event counts, and both
     * return null.
     */
    override fun execute(): Any? {
        when (kind) {
            27 -> {
                val uploader = target as EventUploader
                val ids = argument as Iterable<*>
                val store = uploader.eventStore as SqliteEventStore
                // An empty id collection skips building and running the statement entirely, so
                // nothing touches the database when there is nothing to delete.
                if (ids.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.toIdList(ids)
                    store.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                // Each map entry is read as log source key and Int count; the count is widened to
                // Long and recorded once per entry with the INVALID_PAYLOD reason, e.g. {"src" to
                // 3} gives one call with 3L and "src"; an empty map records nothing.
                val uploader = target as EventUploader
                for (entry in (argument as HashMap<*, *>).entries) {
                    val metricsStore = uploader.metricsStore as SqliteEventStore
                    val count = (entry.value as Int).toLong()
                    val logSource = entry.key as String?
                    metricsStore.recordDroppedEvent(count, DropReason.INVALID_PAYLOD, logSource)
                }
                return null
            }
        }
    }

    override fun accept(value: Any?) {
        when (kind) {
            // Kind 2 rebuilds the track selection overrides so each points at the group object
            // currently registered under its id, then applies the result to the player; with no
            // overrides the parameters pass through unchanged.
            2 -> {
                val stub = target as SessionStub
                var params = argument as TrackSelectionParams
                val player = value as SessionPlayer
                val overrides = params.overrides
                if (!overrides.isEmpty()) {
                    // Overrides are cleared and then re-added one by one, so the output keeps the
                    // same number of overrides as the input.
                    val builder = params.buildUpon().clearOverrides()
                    val iterator = overrides.valueCollection().valueIterator()
                    while (iterator.hasNext()) {
                        val trackOverride = iterator.next() as TrackOverride
                        val group = trackOverride.trackGroup
                        // Swap in the group registered under the same id when its length still matches.
                        val current = stub.trackGroupState.groupsById.get(group.id) as TrackGroupInfo?
                        if (current != null && trackOverride.trackGroup.length == current.length) {
                            builder.addOverride(TrackOverride(current, trackOverride.trackIndices))
                            continue
                        }
                        // Reached when the id is unknown or the lengths differ: an override on
                        // group "a" of length 2 is swapped only if the registered "a" also has
                        // length 2, otherwise kept as it was.
                        builder.addOverride(trackOverride)
                    }
                    params = builder.build()
                }
                player.setTrackSelectionParams(params)
            }
            // Kind 3 forwards the controller only while the session reference still resolves and
            // the session is not released; otherwise the call does nothing.
            3 -> {
                val stub = target as SessionStub
                val controller = argument as ConnectedController?
                val session = stub.sessionImplRef.get() as SessionCore?
                if (session != null && !session.isReleased()) {
                    session.dispatchToController(controller, false)
                }
            }
            else -> {
                // Remaining kinds forward a load-data event to the listener, tagged with the
                // dispatcher's own window index and period id.
                val dispatcher = target as SourceEventDispatcher
                val loadData = argument as LoadData?
                (value as SourceEventListener).onLoadDataEvent(
                    dispatcher.windowIndex, dispatcher.periodId as PeriodId?, loadData
                )
            }
        }
    }

    /**
     * The input value is ignored; quality and rotation come from the first capture config,
     * defaulting to 100 and 0, so an empty config list throws IndexOutOfBoundsException.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        val request = target as CaptureRequestBundle
        val configs = argument as ArrayList<*>
        val bridge = request.captureHandler as CaptureBridge
        val jpegQuality = (configs[0] as CaptureConfigImpl).options
            .retrieveOption(CaptureConfigImpl.OPTION_JPEG_QUALITY, 100) as Int
        val rotation = (configs[0] as CaptureConfigImpl).options
            .retrieveOption(CaptureConfigImpl.OPTION_ROTATION, 0) as Int
        val pipeline = (bridge.owner as CapturePipelineHost).pipeline
        // With a ready pipeline the snapshot future is wrapped as non-cancellable; without one an
        // ImmediateFuture carrying the "pipeline is not ready" exception is returned at once.
        if (pipeline != null) {
            val processor = pipeline.processor as SurfaceProcessorImpl
            return FutureHelpers.nonCancellable(
                FutureAdapter.getFuture(SnapshotResolver(processor, jpegQuality, rotation))
            )
        }
        val error = Exception("Failed to take picture: pipeline is not ready.")
        return ImmediateFuture(1, error)
    }

    override fun onSurfaceRequested(request: SurfaceRequestHandle) {
        // The captured values are passed in texture, view, request order, which differs from their
        // order in the fields.
        ExpoCameraView.c(target as SurfaceTexture, argument as ExpoCameraView, request)
    }

    /**
     * Only two scores are possible: 0 when EncoderSupport accepts the codec for the mime type and
     * format, Int.MAX_VALUE otherwise.
     */
    override fun score(info: MediaCodecInfo): Int {
        val mimeType = target as String?
        val format = argument as FormatInfo
        if (EncoderSupport.isSupported(info, mimeType, format)) {
            return 0
        }
        return Int.MAX_VALUE
    }

    override fun createExtractors(): Array<Extractor> {
        val config = target as SubtitleExtractorsConfig
        val format = argument as Format
        // Exactly one extractor is returned: a subtitle extractor built from a parser for this
        // format when the factory supports it, or an UnsupportedSubtitleExtractor for the same
        // format otherwise.
        return arrayOf(
            if (config.parserFactory.supportsFormat(format)) SubtitleTrackExtractor(config.parserFactory.create(format), format)
            else UnsupportedSubtitleExtractor(format)
        )
    }

    override fun onController(controller: ConnectedController?) {
        when (kind) {
            // Kind 0, the kind set by the LegacyStub constructor, hands the controller to the
            // stub's session core.
            0 -> {
                val stub = target as LegacyStub
                val bundle = argument as Bundle?
                val session = stub.sessionCore
                if (bundle == null) {
                    val emptyBundle = Bundle.EMPTY
                }
                session.handleController(controller)
            }
            else -> {
                // Other kinds remove the first timeline window whose media item id equals the
                // description's media id.
                val stub = target as LegacyStub
                val description = argument as QueueItemDescription
                val mediaId = description.mediaId
                // TextUtils.isEmpty is true for both null and "", so either only logs a warning
                // and removes nothing.
                if (TextUtils.isEmpty(mediaId)) {
                    MediaLog.warn("MediaSessionLegacyStub", "onRemoveQueueItem(): Media ID shouldn't be null")
                } else {
                    val player = stub.sessionCore.playerWrapper
                    // 17 is the command for reading the timeline.
                    if (player.isCommandAvailable(17)) {
                        val timeline = player.getCurrentTimeline()
                        val window = TimelineWindow()
                        // The loop returns on the first match, so with window ids [x, y, y] and
                        // media id y only index 1 is removed; no match returns without a log.
                        for (i in 0 until timeline.getWindowCount()) {
                            if (TextUtils.equals(timeline.getWindow(i, window, 0L).mediaItem.mediaId, mediaId)) {
                                player.removeMediaItem(i)
                                return
                            }
                        }
                        return
                    }
                    // Reached only when the timeline command is unavailable, so no removal is
                    // attempted.
                    MediaLog.warn(
                        "MediaSessionLegacyStub",
                        "Can't remove item by ID without COMMAND_GET_TIMELINE being available"
                    )
                }
            }
        }
    }

    override fun onTransformInfoUpdated(info: TransformInfo) {
        val processor = target as SurfaceProcessorImpl
        val request = argument as SurfaceRequestHandle
        val inputFormat: InputFormat
        // YUV input is chosen only when the request is 10-bit HDR and the transform info carries a
        // camera transform; every other combination uses DEFAULT.
        if (request.dynamicRange.is10BitHdr() && info.hasCameraTransform) {
            inputFormat = InputFormat.YUV
        } else {
            inputFormat = InputFormat.DEFAULT
        }
        val renderer = processor.renderer
        // The renderer must be initialized and this call must run on its GL thread before its
        // state is read or changed.
        GlChecks.checkInitialized(renderer.initialized as AtomicBoolean?, true)
        GlChecks.checkGlThread(renderer.glThread as Thread?)
        // The shader program is reactivated only on an actual format change, so repeated updates
        // with the same format do nothing past the checks.
        if (renderer.inputFormat as InputFormat? != inputFormat) {
            renderer.inputFormat = inputFormat
            renderer.activateShaderProgram(renderer.externalTextureId)
        }
    }

    /**
     * Both branches short-circuit a released session with an immediate SessionResultCode(-100)
     * without calling the wrapped task; otherwise they chain the task's future into a
     * ResultCallback, differing only in the third value and the 1 or 2 passed to it.
     */
    override fun handle(session: SessionCore, controller: ConnectedController?, sequence: Int): Any? {
        when (kind) {
            4 -> {
                val task = target as SessionTask<*>
                val dispatcher = argument as CallbackDispatcher?
                return if (session.isReleased()) FutureFactory.immediateFuture(SessionResultCode(-100))
                else MediaUtil.chainFuture(
                    task.handle(session, controller, sequence) as ListenableFuture<*>?,
                    ResultCallback(session, controller, dispatcher, 1)
                )
            }
            else -> {
                val task = target as SessionTask<*>
                val mapper = argument as ResultMapper?
                return if (session.isReleased()) FutureFactory.immediateFuture(SessionResultCode(-100))
                else MediaUtil.chainFuture(
                    task.handle(session, controller, sequence) as ListenableFuture<*>?,
                    ResultCallback(session, controller, mapper, 2)
                )
            }
        }
    }

    /**
     * Under the deduplicator's lock the key is removed from its request map, and the same task is
     * returned so the continuation's result is the original task.
     */
    override fun then(task: Task<Any?>): Any? {
        val deduplicator = target as com.google.firebase.messaging.h
        val key = argument as String?
        synchronized(deduplicator) {
            (deduplicator.b as KeyedRequestMap<String?, Any?>).remove(key)
            return task
        }
    }

    override fun invoke(listener: Any?) {
        when (kind) {
            // Kind 8 reports an applied fallback, passing the event's composition and original
            // request together with the captured replacement request.
            8 -> {
                val event = target as FallbackEvent
                val request = argument as TransformationRequest?
                (listener as ExportListener).onFallbackApplied(
                    event.composition as Composition?, event.originalRequest as TransformationRequest?, request
                )
            }
            else -> {
                // Other kinds report completion; the double-bang throws NullPointerException if
                // the transformer's field is null.
                val transformer = target as Transformer
                val result = argument as ExportResult?
                val exportListener = listener as ExportListener
                val composition = transformer.v!!
                exportListener.onCompleted(composition, result)
            }
        }
    }

    override fun create(container: ComponentLookup): Any? {
        when (kind) {
            20 -> {
                val name = target as String?
                val extractor = argument as CallbackDispatcher
                val context = container.get(Context::class.java) as Context
                val version: String
                // The dispatcher's own kind picks the value: 8 target SDK, 9 min SDK, 10 device
                // type, anything else the installer package; a missing applicationInfo gives "".
                when (extractor.kind) {
                    8 -> {
                        val applicationInfo = context.applicationInfo
                        version = if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }
                    9 -> {
                        val applicationInfo = context.applicationInfo
                        version = if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }
                    10 -> {
                        // Features are checked in order tv, watch, auto, embedded and the first
                        // match wins; a device with none gives "".
                        if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            version = "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            version = "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            version = "auto"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                            version = "embedded"
                        } else {
                            version = ""
                        }
                    }
                    else -> {
                        // A null installer package name yields "" instead of a mapped value.
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        version = if (installerPackageName != null) {
                            FirebaseCommonRegistrar.a(installerPackageName)
                        } else {
                            ""
                        }
                    }
                }
                return VersionEntry(name, version)
            }
            else -> {
                val sectionName = target as String
                val registration = argument as ComponentRegistration
                // endSection sits in finally, so the trace section closes even when the
                // registration's factory throws.
                try {
                    Trace.beginSection(sectionName)
                    return registration.factory.create(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    override fun onSourceChanged(source: ObservedSource?) {
        // The source passed in is ignored; the observer is always told about the captured adapter.
        val adapter = target as SourceAdapter
        val observer = argument as SourceObserver
        observer.onSourceChanged(adapter)
    }

    override fun onPictureTaken(bundle: Bundle) {
        val options = target as PictureOptions
        val view = argument as ExpoCameraView?
        if (!options.pictureRef) {
            view!!.onPictureSaved(bundle)
        }
    }

    /**
     * Runs whatever the task's outcome; the task itself is never inspected.
     */
    override fun onComplete(task: Task<Any?>) {
        val service = target as EnhancedIntentService
        val intent = argument as Intent?
        service.a(intent)
    }

    override fun onStateChanged(state: TracingState, captureScreenshots: Boolean) {
        val host = target as ReactHostImpl
        val inspectorTarget = argument as ReactHostInspectorTarget?
        when (state) {
            // Both enabled states behave alike: if frame recording is on, a new observer is bound
            // to the current activity's window (null when there is none), started and stored on
            // the host.
            TracingState.ENABLED_IN_BACKGROUND_MODE, TracingState.ENABLED_IN_CDP_MODE -> {
                if (InspectorFlags.getFrameRecordingEnabled()) {
                    val observer = FrameTimingsObserver(captureScreenshots, FrameTimingsCallback(18, inspectorTarget))
                    val activity = host.o()
                    observer.setCurrentWindow(activity?.window)
                    observer.start()
                    host.u = observer
                }
            }
            // Disabling stops any stored observer and clears the reference, so a later enable
            // starts from an empty slot.
            TracingState.DISABLED -> {
                val observer = host.u
                observer?.stop()
                host.u = null
            }
        }
    }

    /**
     * Fixes kind 0 with the stub as target and the bundle as argument.
     */
    constructor(stub: LegacyStub, command: PendingCommand?, bundle: Bundle?) : this(0, stub, bundle)

    /**
     * Fixes kind 14 for single-surface GL initialization.
     */
    constructor(processor: SurfaceProcessorImpl, dynamicRange: DynamicRangeInfo?) : this(14, processor, dynamicRange) {
        val map = Collections.EMPTY_MAP
    }

    /**
     * Fixes kind 15 for dual-surface GL initialization.
     */
    constructor(processor: DualSurfaceProcessorImpl, dynamicRange: DynamicRangeInfo?) : this(15, processor, dynamicRange) {
        val map = Collections.EMPTY_MAP
    }

    /**
     * Fixes kind 25 with the control as target and the callback list as argument.
     */
    constructor(observer: StreamStateObserver?, control: CameraControlHandle?, callbacks: ArrayList<*>?) :
        this(25, control, callbacks)
}
