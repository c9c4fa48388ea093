/*
 * Routes many unrelated callback interfaces through one class: each instance carries an integer
 * kind that picks a branch, and a target object that the branch casts and works on. Camera, video,
 * image, web-view, permission, insets and media-session callbacks all arrive here and hand off to
 * their target, so whoever creates an instance must pair each kind with the target type its branch
 * casts to. Some branches pass control onward, such as the permission queue that schedules its
 * next request with a new kind 16 instance. Another is stream-update setup, which links a capture
 * callback and a cancel task through a shared flag. Instances hold no state beyond kind and
 * target.
 */
package app.dispatch2

import android.net.Uri
import android.os.RemoteException
import android.os.SystemClock
import android.view.Surface
import android.view.View
import androidx.activity.result.ActivityResultCallback
import com.canhub.cropper.CropImageActivity
import com.facebook.animated.gif.GifImage
import com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionListener
import com.google.android.gms.tasks.Task
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.jni.JNIFunctionBody
import expo.modules.kotlin.jni.JNINoArgsFunctionBody
import expo.modules.location.LocationModule
import app.actions.Action
import app.activity.PermissionHost
import app.animated.AnimatedImageDecoder
import app.bridge.BridgeCallback
import app.bridge.InsetsStateUpdate
import app.cache.CacheEntryKey
import app.camera.ClosableFrame
import app.camera.ImageCaptureFailure
import app.camera.TrackedFrame
import app.cameraimpl.CameraRegistry
import app.cameraimpl.ConfigConsumer
import app.cameraimpl.ImageReaderSource
import app.cameraimpl.MutableTags
import app.cameraimpl.StreamConfigBuilder
import app.capture.ImageCaptureProcessor
import app.common.Condition
import app.completion.CompletionListener
import app.concurrent.FutureCompleter
import app.concurrent.Handler2
import app.convert.ValueConverter
import app.decode.DecodeOptions
import app.decode.FrameDecoder
import app.dispatch.Dispatcher
import app.dispatch.SwitchTask
import app.events.EventCallback
import app.extractor.SampleIndexer
import app.extractor.StreamMetadata
import app.futures.ImmediateResult
import app.holder.ValueHolder
import app.image.DecodedImage
import app.image.EncodedImageData
import app.image.QualityLevel
import app.insets.InsetsView
import app.intent.result.ActivityResult
import app.jni.DeferredValue
import app.media.MediaEntry
import app.media.PlaybackSettings
import app.memory.PooledBuffer
import app.observe.Observer
import app.observe.Subscriber
import app.permissions.PermissionRequester
import app.picker.ImagePicker
import app.pipeline.PendingCapture
import app.pipeline.RequestFailureTask
import app.refs.SharedRef
import app.surface.SettableFutureHolder
import app.surface.SurfaceOutputHandle
import app.tasks.DispatchRunnable
import app.tasks3.Listener
import app.tasks3.Numbers
import app.threads.ExecutorsProvider
import app.threads.MainThread
import app.units.PixelConverter
import app.video.StreamUpdateCallback
import app.video.VideoCaptureHost
import app.viewcompat.InsetsListener
import app.viewcompat.InsetsSnapshot
import app.web.WebChromeHandler
import app.writer.ImageForwarder
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair

/**
 * Shared implementation of many callback interfaces; [kind] selects which behaviour
 * a callback runs and [target] is the object it works on.
 */
class MultiCallback(
    val kind: Int,
    val target: Any
) : VideoScreenClickListener, Listener, Fetcher, Processor, JNIFunctionBody,
    ConfigConsumer,
    PermissionListener, Handler2, InsetsListener, CompletionListener,
    FrameDecoder, JNINoArgsFunctionBody, ActivityResultCallback<Any?>,
    Condition, Subscriber,
    Observer,
    SampleIndexer {

    /**
     * Secondary constructor for the video stream-update role: it fixes kind to 27, which matches
     * none of the numbered branches of onStreamUpdate, so that method takes its default branch
     * with builder as target.
     */
    constructor(host: VideoCaptureHost, builder: StreamConfigBuilder) : this(27, builder)

    /**
     * Each branch stores or wires up the given completer and returns a descriptive string naming
     * the future it belongs to.
     */
    override fun onStreamUpdate(completer: FutureCompleter): Any {
        when (kind) {
            9 -> {
                val registry = target as CameraRegistry
                // The completer is assigned inside registry.lock, so the write is ordered with any
                // other block synchronized on that lock.
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                    return "CameraRepository-deinit"
                }
            }

            10 -> {
                val dispatcher = target as Dispatcher
                // The completer is not kept here; it is passed to a DispatchRunnable of code 24
                // run on the work executor. The label carries the dispatcher and the uptime in
                // milliseconds, e.g. "<dispatcher> [fetch@12345]".
                ExecutorsProvider.workExecutor().execute(
                    DispatchRunnable(
                        24, dispatcher,
                        completer
                    )
                )
                return "$dispatcher [fetch@${SystemClock.uptimeMillis()}]"
            }

            18 -> {
                val holder = target as SettableFutureHolder
                holder.completer = completer
                return "SettableFuture hashCode: ${holder.hashCode()}"
            }

            19 -> {
                val handle = target as SurfaceOutputHandle
                handle.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }

            else -> {
                val builder = target as StreamConfigBuilder
                // The completer's hashCode is stored under the stream-update key in the capture
                // builder's tag bundle, the same number printed in the returned label; the cast
                // requires the bundle to be a MutableTags.
                val tag: Int = completer.hashCode()
                (builder.captureBuilder.tagBundle as MutableTags).tagMap.put(
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    tag
                )
                // One flag object is shared by the capture callback and the cancel task built
                // next, so both see a single record of whether the surface update finished.
                val surfaceUpdateComplete = AtomicBoolean(false)
                val callback = StreamUpdateCallback(surfaceUpdateComplete, completer, builder)
                // The cancel listener gets the same flag, builder and callback, so a cancelled
                // future acts on the same capture setup; it is registered with the direct
                // executor.
                completer.addCancelListener(
                    SwitchTask(surfaceUpdateComplete, builder, callback, 18),
                    ExecutorsProvider.directExecutor()
                )
                builder.captureBuilder.addCaptureCallback(callback)
                // Example label: a completer hash of 255 gives
                // "androidx.camera.video.VideoCapture.streamUpdate[0xff]".
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode()
                )
            }
        }
    }

    /**
     * Decodes an encoded animated image into a DecodedImage through the factory target. The
     * decoder is created on first use and stored back on the factory, so later calls reuse it.
     */
    override fun encodeFrame(
        image: EncodedImageData,
        length: Int,
        quality: QualityLevel,
        options: DecodeOptions
    ): DecodedImage {

        val factory = target as AnimatedFactoryV2Impl

        if (factory.e == null) {
            // The decoder is built once from a holder wrapping the factory and the factory's
            // fields a and k, then cached in e.
            val holder = ValueHolder(factory)
            factory.e = AnimatedImageDecoder(holder, factory.a, factory.k)
        }

        val config = options.bitmapConfig

        // Encoding fails with UnsupportedOperationException whenever no gif decoder is
        // registered, as a GifImage is built below.
        if (AnimatedImageDecoder.gifDecoder == null) {
            throw UnsupportedOperationException("To encode animated gif please add the dependency to the animated-gif module")
        } else {
            // A cloned reference keeps the pooled buffer alive while GifImage reads it; the
            // finally block closes only this clone, whether parsing returns or throws.
            val clone = SharedRef.cloneOrNull(image.bufferRef)

            try {
                val buffer = clone.get() as PooledBuffer

                // When the buffer exposes a ByteBuffer, it goes through GifImage.a; otherwise its
                // native pointer and size go through GifImage.b.
                val gifImage = if (buffer.byteBuffer() != null)
                    GifImage.a(buffer.byteBuffer(), options)
                else
                    GifImage.b(
                        buffer.nativePointer(),
                        buffer.size(),
                        options
                    )

                return AnimatedImageDecoder.createImage(
                    image.sourceInfo,
                    options,
                    gifImage
                )

            } finally {
                clone.close()
            }
        }
    }

    /**
     * Applies the target to a player passed in as value: kind 1 pushes PlaybackSettings, and any
     * other kind sets a Surface as the video output. In both cases value must be a PlayerControl.
     */
    override fun accept(value: Any?) {
        when (kind) {
            1 -> {
                val settings = target as PlaybackSettings
                (value as PlayerControl).applySettings(settings)
            }

            else -> {
                val surface = target as Surface
                (value as PlayerControl).setVideoSurface(surface)
            }
        }
    }

    /**
     * Converts microseconds to a sample index, timeUs * sampleRate / 1,000,000, and hands
     * Numbers.clamp the bounds 0 and totalSamples - 1. E.g. 2,500,000 µs at 44,100 gives 110,250.
     * Multiplying before the integer division keeps sub-second precision.
     */
    override fun scaleTimestamp(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        return Numbers.clamp(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * Kinds 23 and 28 pass value straight to their callback; every other kind hands both the
     * callback and value to LocationModule.d.
     */
    override fun notifyListener(value: Any?) {
        when (kind) {
            23 -> {
                val callback = target as EventCallback
                callback.invoke(value)
            }
            28 -> {
                val webkitVideoPlayer = target as BridgeCallback
                webkitVideoPlayer.invoke(value)
            }
            else -> {
                val locationRequest = target as BridgeCallback
                LocationModule.d(locationRequest, value)
            }
        }
    }

    /**
     * Predicate that is true when the cache key passed as value contains the target Uri.
     */
    override fun apply(value: Any?): Boolean {
        val uri = target as Uri
        val key = value as CacheEntryKey
        return key.containsUri(uri)
    }

    override fun forward(player: PlayerControl, context: CallContext) {
        val listener = target as Listener
        listener.accept(player)
    }

    /**
     * Only a connection that is not released gets the player forwarded and then an EmptyResult(0)
     * sent for this sequence number. ImmediateResult.NULL_RESULT is returned in both cases.
     */
    override fun onPipelineStep(connection: SessionConnection, context: CallContext, sequence: Int): Any {
        val processor = target as Processor
        if (connection.isReleased().not()) {
            processor.forward(connection.player, context)
            ResultSender.send(connection, context, sequence, EmptyResult(0))
        }
        return ImmediateResult.NULL_RESULT
    }

    /**
     * Runs the target action for a JNI call; args are ignored and Unit is returned.
     */
    override fun invoke(args: Array<Any?>): Any? {
        val action = target as Action
        action.invoke()
        return Unit
    }

    /**
     * Kind 6 fetches the newest frame for a capture processor; any other kind copies the next
     * frame to an image writer.
     */
    override fun onImageAvailable(reader: ImageReaderSource) {
        when (kind) {
            6 -> {
                val processor = target as ImageCaptureProcessor

                // A null frame and an IllegalStateException thrown inside this try lead to the
                // same failure handling, differing only in whether the exception becomes the
                // failure's cause.
                try {
                    val frame = reader.acquireLatest()
                    if (frame != null) {
                        processor.onImage(frame)
                    } else {
                        val pending = processor.pendingRequest as PendingCapture?
                        if (pending != null) {
                            // The request id is read here and pendingRequest is read again below;
                            // the failure applies only if the same request is still pending, so a
                            // request replaced in between is left alone.
                            val requestId = pending.requestId
                            val failure = ImageCaptureFailure("Failed to acquire latest image", null)
                            MainThread.check()
                            val current = processor.pendingRequest as PendingCapture?
                            if (current != null && current.requestId == requestId) {
                                val tracker = current.tracker
                                val request = tracker.request
                                MainThread.check()

                                if (tracker.aborted.not()) {
                                    MainThread.check()

                                    // Each failure spends one retry: with remainingRetries 2 it
                                    // drops to 1 and the request is handed back through
                                    // requestCompleter. At 0, a RequestFailureTask runs on the
                                    // request's executor instead.
                                    val remaining = request.remainingRetries
                                    val retrying: Boolean
                                    if (remaining > 0) {
                                        request.remainingRetries = remaining - 1
                                        retrying = true
                                    } else {
                                        retrying = false
                                    }
                                    if (retrying.not()) {
                                        MainThread.check()
                                        request.executor.execute(
                                            RequestFailureTask(request, failure, 0)
                                        )
                                    }
                                    // In both outcomes the tracker is finished and its result
                                    // completer receives the failure; requestCompleter completes
                                    // only when a retry was taken.
                                    tracker.finish()
                                    tracker.resultCompleter.complete(failure)
                                    if (retrying) tracker.requestCompleter.complete(request)
                                }
                            }
                        }
                    }

                } catch (e: IllegalStateException) {

                    // Same steps as the null-frame path, but the caught exception is kept as the
                    // failure's cause.
                    val pending = processor.pendingRequest as PendingCapture?

                    if (pending != null) {
                        val requestId = pending.requestId
                        val failure = ImageCaptureFailure("Failed to acquire latest image", e)
                        MainThread.check()
                        val current = processor.pendingRequest as PendingCapture?
                        if (current != null && current.requestId == requestId) {
                            val tracker = current.tracker
                            val request = tracker.request
                            MainThread.check()

                            if (tracker.aborted.not()) {
                                var retrying = false

                                MainThread.check()

                                val remaining = request.remainingRetries
                                if (remaining > 0) {
                                    request.remainingRetries = remaining - 1
                                    retrying = true
                                }
                                if (retrying.not()) {
                                    MainThread.check()
                                    request.executor.execute(
                                        RequestFailureTask(request, failure, 0)
                                    )
                                }
                                tracker.finish()
                                tracker.resultCompleter.complete(failure)
                                if (retrying) tracker.requestCompleter.complete(request)
                            }
                        }
                    }
                }
            }

            else -> {
                val forwarder = target as ImageForwarder
                val lock = forwarder.lock
                // The closed check and the queueing run inside forwarder.lock as one step, ordered
                // with other blocks holding that lock.
                synchronized(lock) {
                    if (!forwarder.closed) {

                        val frame = reader.acquireNext()
                        if (frame != null) {
                            val image = frame.mediaImage()
                            if (image != null) {
                                // With override on, a stored timestampNs replaces the image's
                                // timestamp; a value of -1 leaves the frame's own timestamp.
                                if (forwarder.overrideTimestamp) {
                                    val timestampNs = forwarder.timestampNs
                                    if (timestampNs != -1L) {
                                        image.timestamp = timestampNs
                                    }
                                }
                                val writer = forwarder.imageWriter
                                // Frames without a backing media image are skipped; the rest are
                                // queued to the forwarder's writer.
                                writer.queueInputImage(image)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches the target media entry to the session under the given sequence number; a
     * RemoteException from the session propagates.
     */
    @Throws(RemoteException::class)
    override fun bindInterface(session: RemoteSession, sequence: Int) {
        val entry = target as MediaEntry
        session.dispatch(sequence, entry)
    }

    /**
     * Publishes the view's system insets to React in dp.
     */
    override fun applyInsets(view: View, insets: InsetsSnapshot): InsetsSnapshot {
        val insetsView = target as InsetsView
        // 647 is the inset type mask handed to the insets lookup
        val edges = insets.impl.insetsOf(647)

        val stateWrapper = insetsView.stateWrapper
        if (stateWrapper != null) {
            val map = WritableNativeMap()
            // Each edge goes through PixelConverter.toDip and is stored as a double under left,
            // top, bottom and right.
            map.putDouble("left", PixelConverter.toDip(edges.left.toFloat()).toDouble())
            map.putDouble("top", PixelConverter.toDip(edges.top.toFloat()).toDouble())
            map.putDouble("bottom", PixelConverter.toDip(edges.bottom.toFloat()).toDouble())
            map.putDouble("right", PixelConverter.toDip(edges.right.toFloat()).toDouble())

            // With a state wrapper, the map updates the view's state directly. Without one, an
            // InsetsStateUpdate carrying the raw edges is posted to the native-modules queue
            // thread.
            stateWrapper.updateState(map)
        } else {
            val reactContext = insetsView.reactContext
            reactContext.runOnNativeModulesQueueThread(
                InsetsStateUpdate(insetsView, edges, reactContext)
            )
        }
        // Returns InsetsSnapshot.CONSUMED in both branches rather than the incoming insets.
        return InsetsSnapshot.CONSUMED
    }

    /**
     * Handles the picker result for the crop activity reached through the picker owner's
     * ValueHolder.
     */
    override fun onActivityResult(result: Any?) {
        val picker = target as ImagePicker
        val activityResult = result as ActivityResult
        val cropImageActivity = (picker.owner as ValueHolder).value as CropImageActivity
        // -1 is Android's RESULT_OK; any other code, and a success with no usable Uri, both end in
        // cropImageActivity.k().
        if (activityResult.resultCode == -1) {

            val data = activityResult.data

            // The Uri comes from the returned intent when present, otherwise from
            // picker.cameraUri.
            val uri = data?.data ?: picker.cameraUri as Uri?
            if (uri != null) {
                // The Uri is stored in y first, then loaded asynchronously into Y when that view
                // exists.
                cropImageActivity.y = uri

                val cropImageView = cropImageActivity.Y
                if (cropImageView != null) cropImageView.setImageUriAsync(uri)

            } else cropImageActivity.k()
        } else cropImageActivity.k()

    }

    /**
     * Closes the target frame when the task completes, without reading the task's result.
     */
    override fun onComplete(task: Task<*>) {
        val frame: ClosableFrame = target as TrackedFrame
        frame.close()
    }

    /**
     * Kind 8 maps Android permission results onto WebView requests; any other kind serves a queue
     * of permission requests one at a time for the target requester.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissionsList: Array<out String>,
        grantResults: IntArray
    ): Boolean {

        when (kind) {
            8 -> {

                val chromeClient = target as WebChromeHandler
                val pending = chromeClient.pendingPermissions
                var handled = false
                var resourceRequested = false
                chromeClient.permissionsRequestShown = false

                permissionsList.indices.forEach { index ->

                    val permission = permissionsList[index]

                    // A result of 0, Android's PERMISSION_GRANTED, counts as granted; both arrays
                    // are read at the same index, so they must be equally long.
                    val granted =
                        if (grantResults[index] == 0) true else false
                    // The geolocation callback is answered once with the origin, the grant flag
                    // and false. Both fields are then cleared, so a later result cannot answer it
                    // again.
                    if (permission == "android.permission.ACCESS_FINE_LOCATION") {

                        val callback = chromeClient.geolocationCallback
                        if (callback != null) {
                            val origin = chromeClient.geolocationOrigin
                            if (origin != null) {
                                callback.invoke(
                                    origin,
                                    granted,
                                    false
                                )
                                chromeClient.geolocationCallback = null
                                chromeClient.geolocationOrigin = null
                            }
                        }
                    }
                    // Audio, camera and protected-media results map to WebView resource names;
                    // resourceRequested is set even on denial, so the web request still gets an
                    // answer.
                    if (permission == "android.permission.RECORD_AUDIO") {

                        if (granted) {
                            chromeClient.grantedResources?.add("android.webkit.resource.AUDIO_CAPTURE")
                        }

                        resourceRequested = true
                    }
                    if (permission == "android.permission.CAMERA") {

                        if (granted) {
                            chromeClient.grantedResources?.add("android.webkit.resource.VIDEO_CAPTURE")
                        }

                        resourceRequested = true
                    }
                    if (permission == "android.webkit.resource.PROTECTED_MEDIA_ID") {

                        if (granted) {
                            chromeClient.grantedResources?.add("android.webkit.resource.PROTECTED_MEDIA_ID")
                        }

                        resourceRequested = true
                    }
                }
                // The web request is granted only the collected resources, possibly none, then it
                // and the list are cleared. E.g. camera granted and audio denied grants just
                // VIDEO_CAPTURE.
                if (resourceRequested) {
                    val permissionRequest = chromeClient.permissionRequest
                    if (permissionRequest != null) {
                        val grantedResources = chromeClient.grantedResources
                        if (grantedResources != null) {
                            permissionRequest.grant(grantedResources.toTypedArray())
                            chromeClient.permissionRequest = null
                            chromeClient.grantedResources = null
                        }
                    }
                }
                // Remaining pending permissions trigger another request and the method returns
                // false; only an empty pending list returns true.
                if (pending.isEmpty().not()) {

                    chromeClient.requestPendingPermissions(pending)

                } else handled = true

                return handled
            }
            else -> {
                var handled = false

                val requester = target as PermissionRequester

                // Only request code 13 is consumed; any other code returns false.
                if (requestCode == 13) {
                    // Locking the requester makes delivering the result, clearing pendingListener
                    // and taking the next queued request one step.
                    synchronized(requester) {
                        val maybeListener = requester.pendingListener

                        if (maybeListener == null)
                            throw IllegalArgumentException("Required value was null.")

                        maybeListener.a(requester.parseResults(permissionsList, grantResults))
                        requester.pendingListener = null

                        // Queue entries pair a permission array with its listener; poll removes
                        // the head, so the loop further down covers only the rest.
                        val poll = requester.queue.poll() as Pair<*, *>?
                        if (poll != null) {
                            val holder = requester.contextHolder
                            val activity = if (holder != null) holder.reactContext.currentActivity else null

                            val host = activity as? PermissionHost

                            if (host != null) {
                                val waitingListener = poll.second as PermissionsResponseListener
                                requester.pendingListener = waitingListener
                                @Suppress("UNCHECKED_CAST")
                                val permissions = poll.first as Array<String>

                                // The polled listener becomes pendingListener and its permissions
                                // are requested with code 13 and a new kind 16 instance, whose
                                // answer lands back in this branch. This path returns false.
                                host.requestPermissions(
                                    permissions,
                                    13,
                                    MultiCallback(16, requester)
                                )
                                return handled
                            } else {
                                val waitingListener = poll.second as PermissionsResponseListener
                                @Suppress("UNCHECKED_CAST")
                                val permissions = poll.first as Array<String>
                                // With no PermissionHost activity, the polled pair and every
                                // remaining pair get results of -1, Android's PERMISSION_DENIED,
                                // and the queue is emptied. E.g. three queued pairs give three
                                // listeners all-denied results.
                                val deniedResults = IntArray(permissions.size) { -1 }
                                waitingListener.a(requester.parseResults(permissions, deniedResults))

                                @Suppress("UNCHECKED_CAST")
                                for (queued in requester.queue as LinkedList<Pair<*, *>>) {
                                    val waitingListener2 = queued.second as PermissionsResponseListener
                                    @Suppress("UNCHECKED_CAST")
                                    val permissions2 = queued.first as Array<String>
                                    val deniedResults2 = IntArray(permissions2.size) { -1 }
                                    waitingListener2.a(requester.parseResults(permissions2, deniedResults2))
                                }
                                requester.queue.clear()
                            }
                        }

                        // Reached when nothing was queued or after the whole queue was denied.
                        handled = true
                    }
                }

                return handled
            }
        }


    }

    /**
     * Calls the deferred supplier and converts its value with ValueConverter using code 6.
     */
    override fun invoke(): Any? {
        val deferred = target as DeferredValue
        return ValueConverter.convert(6, deferred.supplier.invoke())
    }


}
