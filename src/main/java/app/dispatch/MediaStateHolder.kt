/*
 * Gives one class many unrelated jobs, picked by the constructor that sets kind: DRM license
 * requests, disk-cache edits, job-request building, GIF frame compositing, subtitle track
 * wrapping, serial task queuing, audio listeners, view event dispatch and video player state. Each
 * constructor fills primary, secondary, tertiary and flag with the objects its role needs. Each
 * method then casts those fields back to the types of one role. So a method may only be called on
 * a holder built for that role. Elsewhere a cast fails at runtime.
 */
package app.dispatch

import app.actions.DeferredAction
import app.audio.AudioManagers
import app.audio.noisy.NoisyListener
import app.audio.noisy.NoisyReceiver
import app.cache.disk.CacheEntry
import app.cache.disk.DiskCache
import app.cache.disk.GuardedSink
import app.cache.lru.LruDiskCache
import app.cache.lru.LruEntry
import app.convert.JsConverter
import app.core.OutputTarget
import app.core.PositionMap
import app.core.SampleTrack
import app.coroutines.CoroutineLauncher
import app.delegates.ValueSource
import app.drm.DrmHttp
import app.enums.EnumOrdinals
import app.events.ViewEvent
import app.events.ViewEventEmitter
import app.exec.HandlerExecutor
import app.exec.queue.QueuedTask
import app.exec.tasks.SerialStep
import app.expo.ProxyLookup
import app.gif.GifFrameRenderer
import app.gif.bitmap.FrameCache
import app.gif.cache.FrameStore
import app.gif.info.FrameInfo
import app.imagepicker.loader.DetachCallback
import app.io.DataSink
import app.io.DiscardingSink
import app.io.FileSink
import app.io.SinkFactory
import app.legacy.EmitterService
import app.media.constants.DrmIds
import app.media.timing.TimedQueue
import app.modules.ModuleLog
import app.modules.RegisteredModule
import app.net.SourceFactory
import app.net.spec.SourceSpec
import app.options.OptionSet
import app.params.ParamSet
import app.dalderen.pipeline.Sink
import app.react.UiHelper
import app.reflect.PropertyRef
import app.state.StateStore
import app.storage.MapValues
import app.subtitle.ParserFactory
import app.subtitle.TranscodingTrack
import app.supply.ValueSupplier
import app.track.SpatializerListener
import app.track.TrackSelectionHost
import app.util.Checks
import app.util.HandlerClock
import app.util.HandlerHandle
import app.video.update.PlayerUpdateTask
import app.work.Backoff
import app.work.JobConstraints
import app.work.JobLogger
import app.work.JobRequest
import app.work.spec.JobSpec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.AudioManager
import android.net.Uri
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import android.view.View

import androidx.work.Data

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.EventDispatcher

import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.core.logging.Logger
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleRegistry
import expo.modules.video.player.VideoPlayer

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

// One holder type serving several roles; `kind` tells which role the fields belong to.
class MediaStateHolder : ValueSource, OutputTarget, Sink {
    /**
     * Set once by each constructor and never changed; methods do not check it, except abort, which
     * branches on 9.
     */
    @JvmField
    val kind: Int

    /**
     * Main object of the role, such as a cache entry, view, renderer, output, lock object, job id
     * or AppContext.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second role object, such as written-index flags, an event name, a job spec, a task queue or
     * the DRM service URL.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Third role object, such as the owning cache, a clearing paint, header map, track map or tag
     * set.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Role-specific state, such as edit finished, running, forced service URL, native draw, export
     * verified or listener registered.
     */
    @JvmField
    var flag: Boolean = false

    /**
     * Video player role: flag starts true and the same update task is launched that
     * setEnabled(true) launches, so the stored state and the player agree from the start.
     */
    constructor(player: VideoPlayer, context: AppContext) {
        kind = 11
        primary = context
        secondary = WeakReference(player)
        flag = true
        CoroutineLauncher.launch(context.h, null, null, PlayerUpdateTask(this, null, 1), 3)
    }

    constructor(eventName: String, view: View, coalescingKeyBuilder: ((Any?) -> Any?)?) {
        kind = 5
        secondary = eventName
        primary = view
        tertiary = coalescingKeyBuilder
    }

    /**
     * The marker argument is never read; kind 12 builds the lock object, task deque and reference
     * that executeSerially and runNext use, and any other kind gets two 16-float arrays and a
     * TimedQueue.
     */
    constructor(kind: Int, marker: Byte) {
        this.kind = kind
        when (kind) {
            12 -> {
                primary = Any()
                secondary = ArrayDeque<QueuedTask>()
                tertiary = AtomicReference<Any>()
            }
            else -> {
                primary = FloatArray(16)
                secondary = FloatArray(16)
                tertiary = TimedQueue()
            }
        }
    }

    /**
     * Copies three values from the given source into this holder and pairs them with a fresh
     * StateStore.
     */
    constructor(source: com.bumptech.glide.manager.p_2) {
        kind = 6
        primary = StateStore()
        secondary = source.X as OptionSet
        tertiary = source.Y as ParamSet
        flag = source.y
    }

    /**
     * Output wrapper role: keeps the real output, the factory for wrapped tracks, and a map from
     * track id to wrapper so that track() reuses one wrapper per id.
     */
    constructor(output: OutputTarget, parserFactory: ParserFactory) {
        kind = 10
        primary = output
        secondary = parserFactory
        tertiary = SparseArray<TranscodingTrack>()
    }

    /**
     * The noisy receiver gets a handler on the event looper, while tertiary holds a handler on the
     * playback looper, which unregisterListener posts to.
     */
    constructor(context: Context, playbackLooper: Looper, eventLooper: Looper, listener: NoisyListener, clock: HandlerClock) {
        kind = 14
        primary = context.applicationContext
        tertiary = clock.createHandler(playbackLooper, null)
        secondary = NoisyReceiver(this, clock.createHandler(eventLooper, null), listener)
    }

    /**
     * Job builder role: starts with a random id, a spec naming the worker class, and a tag set
     * already holding that class name.
     */
    constructor(workerClass: Class<*>) {
        kind = 8
        val id = UUID.randomUUID()
        primary = id
        val idString = (primary as UUID).toString()
        val name = workerClass.name
        secondary = JobSpec(idString, null, name, null, null, null, 0L, 0L, 0L, null, 0, null, 0L, 0L, 0L, 0L, false, null, 0, 0L,
                0, 0, null, null, 33554426)
        tertiary = linkedSetOf(workerClass.name)
    }

    /**
     * The paint has colour 0 in SRC mode, so each rectangle drawn with it overwrites pixels with
     * full transparency instead of blending; drawFrame uses it to clear disposed frame areas.
     */
    constructor(renderer: GifFrameRenderer, nativeDraw: Boolean, callback: CompositorCallback) {
        kind = 3
        primary = renderer
        secondary = callback
        flag = nativeDraw
        val paint = Paint()
        tertiary = paint
        paint.setColor(0)
        paint.setStyle(Paint.Style.FILL)
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC))
    }

    /**
     * A forced service URL must not be null or empty, so a holder with flag true always has a URL
     * for fetchLicense to use.
     */
    constructor(serviceUrl: String?, forceServiceUrl: Boolean, sourceFactory: SourceFactory) {
        kind = 0
        Checks.checkArgument(!forceServiceUrl || !TextUtils.isEmpty(serviceUrl))
        primary = sourceFactory
        secondary = serviceUrl
        flag = forceServiceUrl
        tertiary = HashMap<String, String>()
    }

    constructor(supplier: ValueSupplier, listener: com.bumptech.glide.manager.n_2) {
        kind = 7
        tertiary = com.bumptech.glide.manager.o_2(this)
        secondary = supplier
        primary = listener
    }

    /**
     * Holds a lock plus a long array and a boolean array of the given length; none of the methods
     * here read them.
     */
    constructor(size: Int) {
        kind = 1
        primary = ReentrantLock()
        secondary = LongArray(size)
        tertiary = BooleanArray(size)
    }

    /**
     * Written flags are made only for an entry that is not yet readable, with one slot per cache
     * value; a readable entry gets null.
     */
    constructor(cache: LruDiskCache, entry: LruEntry) {
        kind = 13
        tertiary = cache
        primary = entry
        secondary = if (entry.readable) null else BooleanArray(cache.valueCount)
    }

    /**
     * Same as the LRU form, but with a fixed two slots for written flags.
     */
    constructor(cache: DiskCache, entry: CacheEntry) {
        kind = 9
        tertiary = cache
        primary = entry
        val written: BooleanArray?
        if (entry.readable) {
            written = null
        } else {
            written = BooleanArray(2)
        }
        secondary = written
    }

    /**
     * The spatializer is used only with a context, an AudioManager, and disableSpatializer not
     * true; flag records whether immersive audio is available (level not 0). The listener runs
     * through a handler on the calling thread's looper, which must exist, so this constructor must
     * run on a looper thread.
     */
    constructor(context: Context?, selectionHost: TrackSelectionHost, disableSpatializer: Boolean?) {
        kind = 2
        val manager: AudioManager?
        if (context == null) {
            manager = null
        } else {
            manager = AudioManagers.of(context)
        }
        if (manager != null && (disableSpatializer == null || !disableSpatializer)) {
            val spatializer = manager.spatializer
            primary = spatializer
            flag = spatializer.immersiveAudioLevel != 0
            val listener = SpatializerListener(selectionHost)
            tertiary = listener
            val looper = Looper.myLooper()
            Checks.checkNotNull(looper)
            val handler = Handler(looper!!)
            secondary = handler
            spatializer.addOnSpatializerStateChangedListener(HandlerExecutor(3, handler), listener)
        } else {
            primary = null
            flag = false
            secondary = null
            tertiary = null
        }
    }

    /**
     * Tracks of type 3 are wrapped once per id and parsed through the parser factory; any other
     * type goes straight to the wrapped output and sets flag, which lets finishTracks mark the
     * wrappers as ended.
     */
    override fun track(id: Int, type: Int): SampleTrack {
        @Suppress("UNCHECKED_CAST")
        val tracks = tertiary as SparseArray<TranscodingTrack>
        val output = primary as OutputTarget
        if (type != 3) {
            flag = true
            return output.track(id, type)
        }
        val existing = tracks.get(id)
        if (existing != null) {
            return existing
        }
        val created = TranscodingTrack(output.track(id, type), secondary as ParserFactory)
        tracks.put(id, created)
        return created
    }

    @Throws(IOException::class)
    fun abort() {
        when (kind) {
            9 -> {
                val cache = tertiary as DiskCache
                synchronized(cache) {
                    if (flag) {
                        throw IllegalStateException("Check failed.")
                    }
                    if ((primary as CacheEntry).editor == this) {
                        cache.completeEdit(this, false)
                    }
                    flag = true
                }
            }
            else -> LruDiskCache.completeEdit(tertiary as LruDiskCache, this, false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun buildRequest(): JobRequest {
        // flag is set by setExponentialBackoff, so a backoff policy cannot be combined with a
        // device-idle constraint.
        if (flag && (secondary as JobSpec).constraints.requiresDeviceIdle) {
            throw IllegalArgumentException("Cannot set backoff criteria on an idle mode job")
        }
        val id = primary as UUID
        val spec = secondary as JobSpec
        val tags = tertiary as LinkedHashSet<String>
        val request = JobRequest(id, spec, tags)
        val constraints = (secondary as JobSpec).constraints
        // True when trigger URIs, battery-not-low, charging or device-idle are set; an expedited
        // job may carry only the remaining constraints.
        val hasOtherConstraints = !(constraints.triggerUris.isEmpty() && !constraints.requiresBatteryNotLow
                && !constraints.requiresCharging && !constraints.requiresDeviceIdle)
        val current = secondary as JobSpec
        if (current.expedited) {
            if (hasOtherConstraints) {
                throw IllegalArgumentException("Expedited jobs only support network and storage constraints")
            }
            if (current.initialDelay > 0L) {
                throw IllegalArgumentException("Expedited jobs cannot be delayed")
            }
        }
        val traceTag = current.traceTag
        if (traceTag == null) {
            // Derived from the last part of the worker class name, at most 127 characters.
            val parts = current.workerClassName.split(".")
            val lastPart: String
            if (parts.size == 1) {
                lastPart = parts[0]
            } else {
                lastPart = parts.last()
            }
            current.traceTag = if (lastPart.length > 127) lastPart.take(127) else lastPart
        } else if (traceTag.length > 127) {
            (secondary as JobSpec).traceTag = traceTag.take(127)
        }
        val newId = UUID.randomUUID()
        primary = newId
        val newIdString = newId.toString()
        val other = secondary as JobSpec
        val input = Data(other.input)
        val output = Data(other.output)
        val copiedConstraints = JobConstraints(other.constraints)
        secondary = JobSpec(newIdString, other.state, other.workerClassName, other.inputMergerClassName, input, output,
                other.initialDelay, other.intervalDuration, other.flexDuration, copiedConstraints, other.runAttemptCount,
                other.backoffPolicy, other.backoffDelayDuration, other.lastEnqueueTime, other.minimumRetentionDuration,
                other.scheduleRequestedAt, other.expedited, other.outOfQuotaPolicy, other.periodCount,
                other.nextScheduleTimeOverride, other.nextScheduleTimeOverrideGeneration, other.stopReason,
                other.traceTag, other.backedUp, 524288)
        return request
    }

    /**
     * Finishes the edit as successful if this holder is still the entry's editor; flag marks it
     * done, so a second commit or abort throws.
     */
    fun commit() {
        val cache = tertiary as DiskCache
        synchronized(cache) {
            if (flag) {
                throw IllegalStateException("Check failed.")
            }
            if ((primary as CacheEntry).editor == this) {
                cache.completeEdit(this, true)
            }
            flag = true
        }
    }

    /**
     * Property read for the video player role: returns the enabled state last stored by setEnabled
     * or the constructor.
     */
    override fun read(property: PropertyRef, thisRef: Any?): Any? {
        return flag
    }

    /**
     * Only acts while this holder is still the editor: with a safe file system the edit is closed
     * as failed, otherwise the entry is only marked orphaned.
     */
    fun cancelEdits() {
        val entry = primary as CacheEntry
        if (entry.editor == this) {
            val cache = tertiary as DiskCache
            if (cache.safeFileSystem) {
                cache.completeEdit(this, false)
                return
            }
            entry.orphaned = true
        }
    }

    @Throws(LicenseFetchException::class)
    fun fetchLicense(uuid: UUID, licenseRequest: LicenseRequest): ByteArray {
        var requestUrl: String? = licenseRequest.licenseServerUrl
        if (flag || TextUtils.isEmpty(requestUrl)) {
            requestUrl = secondary as String?
        }
        if (!TextUtils.isEmpty(requestUrl)) {
            val requestProperties = HashMap<String, String>()
            val playReadyId = DrmIds.PLAYREADY_UUID
            requestProperties["Content-Type"] =
                    if (playReadyId.equals(uuid)) "text/xml"
                    else if (DrmIds.CLEARKEY_UUID.equals(uuid)) "application/json" else "application/octet-stream"
            if (playReadyId.equals(uuid)) {
                requestProperties["SOAPAction"] = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
            }
            @Suppress("UNCHECKED_CAST")
            val headers = tertiary as HashMap<String, String>
            // The header map is locked while it is copied, so a writer holding the same lock
            // cannot change it mid-copy.
            synchronized(headers) {
                requestProperties.putAll(headers)
            }
            return DrmHttp.post((primary as SourceFactory).create(), requestUrl, licenseRequest.data, requestProperties)
        }
        val emptyHeaders = Collections.emptyMap<String, String>()
        val uri = Uri.EMPTY
        Checks.checkStateNotNull(uri, "The uri must be set.")
        SourceSpec(uri, 0L, 1, null, emptyHeaders, 0L, -1L, null, 0)
        throw LicenseFetchException(IllegalStateException("No license URL"))
    }

    @Throws(LicenseFetchException::class)
    fun fetchProvision(provisionRequest: ProvisioningRequest): ByteArray {
        val url = "${provisionRequest.defaultUrl}&signedRequest=${String(provisionRequest.data, StandardCharsets.UTF_8)}"
        return DrmHttp.post((primary as SourceFactory).create(), url, null, Collections.emptyMap<String, String>())
    }

    /**
     * Property write for the video player role; the value must be a Boolean or the cast throws.
     */
    override fun accept(thisRef: Any?, property: PropertyRef, value: Any?) {
        setEnabled(property, value as Boolean)
    }

    /**
     * Only the entry's current editor may call this, or it throws IllegalStateException. For a new
     * entry it marks value 0 as written, and it makes sure the cache directory exists before
     * returning the dirty file path.
     */
    fun getCacheFile(): File {
        val file: File
        synchronized(tertiary as LruDiskCache) {
            val entry = primary as LruEntry
            if (entry.editor !== this) {
                throw IllegalStateException()
            }
            if (!entry.readable) {
                (secondary as BooleanArray)[0] = true
            }
            file = entry.dirtyFiles[0]
            (tertiary as LruDiskCache).directory.mkdirs()
        }
        return file
    }

    /**
     * Sends the payload to JavaScript as an event from the view. Until one call succeeds, it first
     * finds the registered module that owns this view class and checks that the event name is
     * exported, logging and returning on any miss. flag caches that success, so later calls skip
     * the lookup.
     */
    fun emitEvent(payload: Any?) {
        val eventName = secondary as String
        val view = primary as View
        val context = view.context
        val proxy: NativeModulesProxy? = ProxyLookup.find(context as ReactContext)
        if (proxy != null) {
            val appContext = proxy.kotlinInteropModuleRegistry.a
            if (!flag) {
                val modules = appContext.i
                val viewClass = view.javaClass
                val iterator = modules.y.entries.iterator()
                var moduleHolder: RegisteredModule? = null
                while (iterator.hasNext()) {
                    val candidate = iterator.next().value as RegisteredModule
                    if (ModuleRegistry.i(candidate, viewClass) != null) {
                        moduleHolder = candidate
                        break
                    }
                }
                if (moduleHolder == null) {
                    Logger.c(ModuleLog.logger, "\u26a0\ufe0f Cannot get module holder for " + view.javaClass.toString())
                    return
                }
                val expoModule = moduleHolder.module
                val viewSpec = ModuleRegistry.i(moduleHolder, view.javaClass)
                val callbacks = viewSpec?.callbacks
                if (callbacks == null) {
                    Logger.c(ModuleLog.logger, "\u26a0\ufe0f Cannot get callbacks for " + expoModule.javaClass.toString())
                    return
                }
                var found = false
                for (exportedName in callbacks.names) {
                    if (exportedName == eventName) {
                        flag = true
                        found = true
                        break
                    }
                }
                if (!found) {
                    Logger.c(ModuleLog.logger,
                            "\u26a0\ufe0f Event " + eventName + " wasn't exported from " + expoModule.javaClass.toString())
                    return
                }
            }
            var service: Any? = null
            try {
                // A lookup failure is ignored and treated as no emitter service, so no event is
                // sent.
                service = appContext.a.a.get(EmitterService::class.java)
            } catch (ignored: Exception) {
            }
            val emitterService = service as EmitterService?
            val eventEmitter: ViewEventEmitter?
            if (emitterService == null) {
                eventEmitter = null
            } else {
                eventEmitter = ViewEventEmitter(emitterService, appContext.b.a)
            }
            if (eventEmitter != null) {
                // A Unit or null payload gives no map, a WritableMap is sent as is, and any other
                // value is wrapped under the key payload.
                val eventPayload = JsConverter.toJsValue(6, payload)
                val eventPayloadMap: WritableMap?
                if (eventPayload !is Unit && eventPayload != null) {
                    if (eventPayload is WritableMap) {
                        eventPayloadMap = eventPayload
                    } else {
                        eventPayloadMap = Arguments.createMap()
                        MapValues.put(eventPayloadMap, "payload", eventPayload)
                    }
                } else {
                    eventPayloadMap = null
                }
                @Suppress("UNCHECKED_CAST")
                val coalescingKeyBuilder = tertiary as ((Any?) -> Any?)?
                val coalescingKey = if (coalescingKeyBuilder != null) coalescingKeyBuilder.invoke(payload) as Short? else null
                val reactContext = eventEmitter.contextRef.get() as ReactApplicationContext?
                if (reactContext != null) {
                    val surfaceId = UiHelper.surfaceIdOf(view)
                    val viewId = view.id
                    val event = ViewEvent(surfaceId, viewId, eventName, eventPayloadMap, coalescingKey)
                    val dispatcher: EventDispatcher? = UiHelper.dispatcherFor(reactContext, view.id)
                    if (dispatcher != null) {
                        dispatcher.b(event)
                    }
                }
            }
        }
    }

    /**
     * For example, with image bounds 100 by 80, a frame at offset 0,0 sized 100 by 80 is full; any
     * offset or smaller size is not.
     */
    fun isFullFrame(frameInfo: FrameInfo): Boolean {
        val renderer = primary as GifFrameRenderer
        return frameInfo.xOffset == 0 && frameInfo.yOffset == 0 && frameInfo.width == renderer.imageBounds.width()
                && frameInfo.height == renderer.imageBounds.height()
    }

    /**
     * Frame 0 always starts from a blank canvas. A later frame does so only when the previous
     * frame has dispose mode 2 and covers the whole image, because clearing it leaves nothing
     * behind.
     */
    fun shouldDisposePrevious(frameIndex: Int): Boolean {
        if (frameIndex != 0) {
            val frameInfos = (primary as GifFrameRenderer).frameInfos
            val previous = frameInfos[frameIndex - 1]
            if (previous.disposeMode != 2 || !isFullFrame(previous)) {
                return false
            }
        }
        return true
    }

    /**
     * Passes the map straight to the wrapped output with no change.
     */
    override fun setPositionMap(map: PositionMap) {
        (primary as OutputTarget).setPositionMap(map)
    }

    /**
     * Returns a sink for value index while this holder is the active editor, marking that index
     * written for a new entry. If the file cannot be opened, even after creating its parent
     * folders, or if this holder is no longer the editor, writes go to a sink that discards them.
     * Throws if the edit was already finished.
     */
    fun openFile(index: Int): DataSink {
        val cache = tertiary as DiskCache
        val fallback: DiscardingSink
        synchronized(cache) {
            if (flag) {
                throw IllegalStateException("Check failed.")
            }
            if ((primary as CacheEntry).editor == this) {
                if (!(primary as CacheEntry).readable) {
                    val written = secondary as BooleanArray?
                    written!![index] = true
                }
                val file = (primary as CacheEntry).dirtyFiles.get(index) as File
                val fileSink: FileSink
                try {
                    fileSink = try {
                        SinkFactory.open(file)
                    } catch (e: FileNotFoundException) {
                        file.parentFile.mkdirs()
                        SinkFactory.open(file)
                    }
                } catch (e: FileNotFoundException) {
                    return DiscardingSink()
                }
                // The opened sink is wrapped with a callback tied to this cache and editor.
                return GuardedSink(fileSink, DetachCallback(1, cache, this))
            }
            fallback = DiscardingSink()
        }
        return fallback
    }

    /**
     * Renders frame index into bitmap. With native drawing the renderer draws the frame with its
     * disposal handling in one step. Otherwise the canvas is cleared and earlier frames are
     * replayed from a start point found by walking back, so that the result holds everything still
     * visible from them.
     */
    fun drawFrame(index: Int, bitmap: Bitmap) {
        val clearPaint = tertiary as Paint
        val callback = secondary as CompositorCallback
        val renderer = primary as GifFrameRenderer
        val nativeDraw = flag
        if (nativeDraw) {
            val canvas = Canvas(bitmap)
            val gifImage = renderer.gifImage
            val frame = gifImage.d(index)
            val frameInfo = gifImage.g(index)
            var previousInfo: FrameInfo? = null
            if (index != 0) {
                previousInfo = gifImage.g(index - 1)
            }
            try {
                // A frame whose d() or c() is not positive is skipped; the finally block still
                // calls a() on it.
                if (frame.d() <= 0 || frame.c() <= 0) {
                    return
                }
                renderer.drawFrameWithDisposal(canvas, frame, frameInfo, previousInfo)
            } finally {
                frame.a()
            }
            return
        }
        val canvas = Canvas(bitmap)
        val mode = PorterDuff.Mode.SRC
        var startFrame = 0
        canvas.drawColor(0, mode)
        if (!shouldDisposePrevious(index)) {
            // Walk back to the closest frame the current one can be drawn on top of.
            for (frameIndex in index - 1 downTo 0) {
                // Each dispose mode maps to a code: 1 and partial-area 2 give 1, full-area 2 gives
                // 2, 3 gives 3, others 4. The branch taken follows the ordinal of that code:
                // ordinal 1 starts replay after this frame, ordinal 3 starts at it, ordinal 0
                // tries the cached bitmap, and others keep walking back.
                val frameInfo = renderer.frameInfos[frameIndex]
                val disposeMode = frameInfo.disposeMode
                val need: Int
                if (disposeMode != 1) {
                    if (disposeMode != 2) {
                        need = if (disposeMode == 3) 3 else 4
                    } else if (isFullFrame(frameInfo)) {
                        need = 2
                    } else {
                        need = 1
                    }
                } else {
                    need = 1
                }
                val ordinal = EnumOrdinals.ordinalOf(need)
                if (ordinal != 0) {
                    if (ordinal == 1) {
                        startFrame = frameIndex + 1
                        break
                    }
                    if (ordinal != 3) {
                        continue
                    }
                } else {
                    val cachedInfo = renderer.frameInfos[frameIndex]
                    // A cached bitmap of an earlier frame stands in for replaying everything
                    // before it; its area is cleared if it has dispose mode 2, and the reference
                    // is closed even if drawing throws.
                    val reference = ((callback.cacheOwner as FrameStore).frames as FrameCache).cachedFrame(frameIndex)
                    if (reference != null) {
                        try {
                            canvas.drawBitmap(reference.get() as Bitmap, 0.0f, 0.0f, null)
                            if (cachedInfo.disposeMode == 2) {
                                val left = cachedInfo.xOffset
                                val top = cachedInfo.yOffset
                                canvas.drawRect(left.toFloat(), top.toFloat(), (cachedInfo.width + left).toFloat(),
                                        (top + cachedInfo.height).toFloat(), clearPaint)
                            }
                        } finally {
                            reference.close()
                        }
                        startFrame = frameIndex + 1
                        break
                    }
                    // With no cached bitmap, the walk can stop here only if this frame itself
                    // begins on a blank canvas.
                    if (!shouldDisposePrevious(frameIndex)) {
                        continue
                    }
                }
                // If the loop ends without a break, startFrame stays 0 and replay begins at the
                // first frame.
                startFrame = frameIndex
                break
            }
        } else {
            startFrame = index
        }
        // For example, with index 3 and startFrame 1, frames 1 and 2 are drawn before frame 3.
        // Frames with dispose mode 3 are skipped, and mode 2 frames have their area cleared after
        // drawing.
        for (frameIndex in startFrame until index) {
            val frameInfo = renderer.frameInfos[frameIndex]
            val disposeMode = frameInfo.disposeMode
            if (disposeMode != 3) {
                renderer.drawFrameAt(canvas, frameIndex)
                if (disposeMode == 2) {
                    val left = frameInfo.xOffset
                    val top = frameInfo.yOffset
                    canvas.drawRect(left.toFloat(), top.toFloat(), (left + frameInfo.width).toFloat(),
                            (top + frameInfo.height).toFloat(), clearPaint)
                }
            }
        }
        renderer.drawFrameAt(canvas, index)
    }

    /**
     * Sets exponential backoff, with the delay taken in seconds and stored in milliseconds,
     * clamped to the 10 s to 5 h range with a warning when outside it. For example, 5 s gives 5000
     * ms, which is clamped up to 10000, and 20000 s gives 20000000 ms, which is clamped down to
     * 18000000. flag lets buildRequest reject idle-mode jobs.
     */
    fun setExponentialBackoff(backoffDelay: Long) {
        val backoffPolicy = Backoff.EXPONENTIAL
        val unit = TimeUnit.SECONDS
        flag = true
        val workSpec = secondary as JobSpec
        workSpec.backoffPolicy = backoffPolicy
        val delayMillis = unit.toMillis(backoffDelay)
        val tag = JobSpec.TAG
        if (delayMillis > 18000000L) {
            JobLogger.get().warning(tag, "Backoff delay duration exceeds maximum value")
        }
        if (delayMillis < 10000L) {
            JobLogger.get().warning(tag, "Backoff delay duration less than minimum value")
        }
        workSpec.backoffDelayDuration = delayMillis.coerceIn(10000L, 18000000L)
    }

    /**
     * Does nothing unless flag is set; otherwise it posts the unregister action to the playback
     * handler and clears flag, so a repeated call is a no-op.
     */
    fun unregisterListener() {
        val handler = tertiary as HandlerHandle
        if (!flag) {
            return
        }
        handler.post(DeferredAction(26, this))
        flag = false
    }

    /**
     * Launches the player update task with 1 for enabled or 0 for disabled, then stores the value
     * returned by read.
     */
    fun setEnabled(property: PropertyRef, value: Boolean) {
        val appContext = primary as AppContext
        if (value) {
            CoroutineLauncher.launch(appContext.h, null, null, PlayerUpdateTask(this, null, 1), 3)
        } else {
            CoroutineLauncher.launch(appContext.h, null, null, PlayerUpdateTask(this, null, 0), 3)
        }
        flag = value
    }

    /**
     * Runs tasks one at a time in order. While one is running, flag is true and new tasks wait in
     * the deque. The lock object guards the flag and the deque together, so a task cannot be
     * queued just as runNext finds the deque empty and clears flag.
     */
    fun executeSerially(task: Runnable, dispatcher: Executor) {
        synchronized(primary!!) {
            if (flag) {
                @Suppress("UNCHECKED_CAST")
                (secondary as ArrayDeque<QueuedTask>).add(QueuedTask(task, dispatcher))
                return
            }
            flag = true
        }
        scheduleTask(task, dispatcher)
    }

    /**
     * Takes the next queued task, or clears flag when none is left so the next executeSerially
     * call runs at once; scheduling happens outside the lock.
     */
    fun runNext() {
        val next: QueuedTask
        synchronized(primary!!) {
            val queue = secondary as ArrayDeque<*>
            if (queue.isEmpty()) {
                flag = false
                return
            }
            next = queue.remove() as QueuedTask
        }
        val executor = next.executor
        scheduleTask(next.runnable, executor)
    }

    /**
     * Finishes the wrapped output first; wrappers are marked ended only if a track of another type
     * was requested earlier.
     */
    override fun finishTracks() {
        val tracks = tertiary as SparseArray<*>
        (primary as OutputTarget).finishTracks()
        if (flag) {
            for (i in 0 until tracks.size()) {
                (tracks.valueAt(i) as TranscodingTrack).ended = true
            }
        }
    }

    /**
     * If the executor rejects the task, the queue moves on to the next task, or clears flag when
     * empty, so waiting tasks are not left behind a task that never ran.
     */
    fun scheduleTask(command: Runnable, worker: Executor) {
        val step = SerialStep(15, this, command)
        try {
            worker.execute(step)
        } catch (unused: RejectedExecutionException) {
            runNext()
        }
    }

    companion object {
        // Rotation about the vertical axis taken from the input matrix, applied to an identity matrix.
        @JvmStatic
        fun build(outputMatrix: FloatArray, inputMatrix: FloatArray) {
            // Uses elements 8 and 10, the x and z parts of the matrix's third column, normalised
            // to unit length. For example, 3 and 4 give length 5, so cosine 0.8 and sine 0.6. If
            // both are zero the divisions give NaN.
            Matrix.setIdentityM(outputMatrix, 0)
            val m10 = inputMatrix[10]
            val m8 = inputMatrix[8]
            val length = Math.sqrt((m8 * m8 + m10 * m10).toDouble()).toFloat()
            val cosine = inputMatrix[10] / length
            outputMatrix[0] = cosine
            val sine = inputMatrix[8]
            outputMatrix[2] = sine / length
            outputMatrix[8] = -sine / length
            outputMatrix[10] = cosine
        }
    }
}
