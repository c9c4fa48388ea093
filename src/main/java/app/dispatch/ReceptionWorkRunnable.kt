/*
 * Bundles many small, unrelated jobs into one Runnable. The constructor stores three untyped
 * arguments and an integer selector, and run() switches on that selector, casts the arguments to
 * the types its branch expects and does that branch's job. The jobs cover error reporting, media
 * session key dispatch, camera and surface callbacks, video encoder session setup and teardown,
 * audio callback registration, emoji font loading and finishing work executions. Each instance
 * carries only its own three arguments. The caller must pair the selector with arguments of
 * matching runtime types, or run() fails with a ClassCastException.
 */
package app.dispatch

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.fragment.app.c0
import androidx.lifecycle.C_2
import androidx.media3.common.Format
import app.analyticsevents.FormatChangedEvent
import app.audio.AudioCallback
import app.audio.AudioSourceHolder
import app.audio.KeyTask
import app.audio.StreamHolder
import app.audiocallback.Callback4
import app.audiocompat.AudioCompat
import app.bridge2.DispatchHolder
import app.builders.ConfigBuilder
import app.cachekey.Key
import app.callbacks.TaggedCallback
import app.camera.CameraInfoEntry
import app.camera.LinkProducer
import app.camera.ListenerKey
import app.camera.OutputSurface
import app.camera.ResultHolder
import app.camera.SurfaceTracker
import app.camera.SurfaceTrackerImpl
import app.cameracore.CameraInfoView
import app.cameracore.ConfigRequest
import app.cameracore.SurfaceRequestResult
import app.completion.Finisher
import app.concurrent.Completer
import app.concurrent.ResultFuture
import app.dialogs.AlertFragmentHelper
import app.dispatch2.ControllerInfo
import app.dispatch2.DeferredTask
import app.dispatch2.HandlerCommand
import app.dispatch2.KeyEventDispatch
import app.dispatch2.MediaSessionImpl
import app.dispatch2.SessionController
import app.dispatch2.SessionState
import app.effects.Holder2
import app.emoji.FontLoader
import app.encoder.Controller
import app.encoder.Dispatcher3
import app.encoder.Encoder
import app.encoder.EncoderResult
import app.encoder.EncoderTask
import app.encoder.ErrorEvent
import app.encoder.Input
import app.encoder.Mode
import app.encoder.Registry
import app.encoding.DirectProducer
import app.encoding.EncoderSpec
import app.encoding.Resolver
import app.enums.EnumOrdinals
import app.executors.CallbackExecutor
import app.fontrequest.FontCallback
import app.fontrequest.FontRequestFetcher
import app.futures.FailedFuture
import app.futures.Futures
import app.gallery.GalleryRunnable
import app.geo.CoordinateSource
import app.imagecache.Store
import app.imagedata.Resource
import app.libversion.TypedHolder
import app.loader.BaseAction
import app.logging.Log2
import app.logtags.LogTagHelper
import app.payload.Payload
import app.playback.Callback3
import app.playback.FormatTracker
import app.playback.GalleryClickListener
import app.playback.Result
import app.playercore.FrameCallback
import app.processing.ConfigEntry
import app.processing.PlaybackHolder
import app.processing.VideoSession
import app.quirks.QuirkSettings
import app.recording.EncoderConfig
import app.recording.EncoderHost
import app.recording.MediaSettings
import app.recording.SessionResolver
import app.recording.SurfaceListener
import app.recording.SurfaceRequestHandler
import app.storage.PlayerStates
import app.storage.Preconditions
import app.storage.ThreadChecker
import app.surface.SurfaceSyncs
import app.surfacecompat.Flags
import app.sync.SyncListener
import app.tasks.Callback3Task
import app.tasks3.Tasks
import app.work.Suppliers
import app.work.TaskKeys
import app.workexec.Execution
import app.workexec.Job
import com.facebook.react.bridge.Callback
import com.facebook.react.modules.dialog.DialogModule
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.EnhancedIntentService
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Runnable whose [taskId] selects which of the bundled jobs runs on [chatId], [userId] and [messageId].
 */
class ReceptionWorkRunnable(
        @JvmField val chatId: Any?, @JvmField val userId: Any?, @JvmField val messageId: Any?, @JvmField val taskId: Int
): Runnable {

    // The source itself is not retained.
    constructor(source: CoordinateSource?, name: String?, first: Double?, second: Double?) : this(name, first, second, 23)

    /**
     * Selector 8: prepares the holder's engine with the request and then settles the completer.
     */
    constructor(playback: PlaybackHolder?, request: ConfigRequest?, completer: Completer?) : this(playback, request, completer, 8)

    /**
     * Selector 13: the same prepare-and-complete job as selector 8, but for a Holder2 engine.
     */
    constructor(handle: Holder2?, request: ConfigRequest?, completer: Completer?) : this(handle, request, completer, 13)

    /**
     * The integer code is dropped here, so selector 25 builds its ErrorEvent from only the message
     * and the cause.
     */
    constructor(video: Controller?, code: Int, message: String?, cause: Throwable?) : this(video, message, cause, 25)

    /**
     * Casts are only checked when run() executes. Any selector outside 0 to 28 falls to the final
     * branch, which reads its arguments as a job, a result future and an execution.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // The context's source and detail go to the reporter together with the exception,
                // which may be null.
                val context = chatId as ErrorContext
                val exception = messageId as Exception?
                (userId as ErrorReporter).report(context.source, context.detail, exception)
            }

            1 -> {
                val task = chatId as KeyEventDispatch
                val targetInfo = userId as ControllerInfo
                val event = messageId as KeyEvent?
                val session = task.session
                // A connected controller gets the key event dispatched directly. Otherwise the
                // handler receives command 1, carrying a HandlerCommand built with 7, addressed to
                // the controller's remote user.
                if (session.isConnected(targetInfo)) {
                    session.dispatchKey(event, false, false)
                } else {
                    val handler = session.handler
                    handler.dispatchCommand(1, HandlerCommand(handler, 7), targetInfo.remoteUser, true)
                }
                // pendingEvent is cleared on both paths, so the task no longer holds the event
                // once it has run.
                task.pendingEvent = null
            }

            2 -> {
                val session = chatId as MediaSessionImpl
                val controller = userId as SessionController
                val sessionState = messageId as SessionState?
                if (!session.isReleasing) {
                    PlayerStates.write(session.player, sessionState)
                }
            }

            3 -> {
                // The holder's target must be a GalleryRunnable, and it is the one that receives
                // the bitmap and the format.
                val runnable = chatId as DispatchHolder
                (runnable.target as GalleryRunnable).present(userId as Bitmap, messageId as Format)
            }

            4 -> {
                val entry = chatId as Throwable?
                val holder = userId as ResultHolder
                val result = messageId as List<*>?
                if (entry != null) {
                    holder.listener.onError(entry)
                } else {
                    holder.listener.onResult(result)
                }
            }

            5 -> {
                val requests = chatId as ArrayList<*>
                val fragment2 = userId as C_2?
                val errorCatching = messageId as String?
                try {
                    // Takes the first entry whose camera id equals the given string; if none
                    // matches, nothing happens. The entry's state data is then handed the
                    // lifecycle object, and an IllegalArgumentException from any of these steps is
                    // swallowed.
                    val entry: CameraInfoView? = requests.find { item ->
                        (item as CameraInfoEntry).cameraId() == errorCatching
                    } as CameraInfoEntry?
                    entry?.stateData()?.i(fragment2)
                } catch (e: IllegalArgumentException) {
                    // Ignore
                }
            }

            6 -> {
                val session = chatId as TypedHolder
                val fragment2 = userId as SurfaceView
                val task = messageId as ElapsedClock
                // Everything below needs a root surface control. With none, the holder is left
                // unchanged and the clock task does not run.
                val surfaceControl = fragment2.rootSurfaceControl
                if (surfaceControl != null) {
                    val syncGroup = SurfaceSyncs.create()
                    session.payload = syncGroup
                    // The surface control is added to the new sync group, which the holder keeps
                    // as its payload. The task runs only after Tasks.awaitSync returns, and the
                    // flags are applied after the task.
                    Tasks.awaitSync(syncGroup.add(surfaceControl, SyncListener(9)))
                    task.run()
                    CallActivityButtonClickListener.applyTo(surfaceControl, Flags.get())
                }
            }

            7 -> {
                val isReleased = chatId as ReentrantLock
                val released = userId as Ref.BooleanRef
                val frameReleased = messageId as Condition
                // Under the lock, the flag is set and one waiter is signalled only if the flag was
                // still false. A second run finds it set and signals nothing, so at most one
                // signal follows per flag.
                isReleased.withLock {
                    if (!released.element) {
                        released.element = true
                        frameReleased.signal()
                    }
                }
            }

            8 -> {
                val playback = chatId as PlaybackHolder
                val callable = userId as ConfigRequest?
                val completer = messageId as Completer
                // Success completes with null. A RuntimeException from prepare fails the completer
                // instead of propagating, but other Throwables still escape run().
                try {
                    playback.engine.prepare(callable)
                    completer.complete(null)
                } catch (e: RuntimeException) {
                    completer.fail(e)
                }
            }

            9 -> {
                val handle = chatId as PlaybackHolder
                // These local names shadow the class properties. The second argument runs when the
                // holder is ready and the third when it is not, so exactly one of the two runs.
                val chatId = userId as Runnable
                val taskId = messageId as Runnable
                if (handle.isReady) {
                    chatId.run()
                } else {
                    taskId.run()
                }
            }

            10 -> {
                val dispatcher = chatId as Dispatcher2
                // Both arguments may be null and are passed to the dispatcher unchanged.
                dispatcher.dispatch(userId as ConfigEntry?, messageId as Map.Entry<*, *>?)
            }

            11 -> {
                val tracker = chatId as FormatTracker
                val callback = userId as Callback3
                val payload = messageId as Payload?
                val format = tracker.format
                // The tracker's format is read once and checked before the callback receives a
                // Result that pairs the payload with that same format.
                Tasks.check(format)
                callback.accept(Result(payload, format))
            }

            12 -> {
                val click = chatId as GalleryClickListener
                val safeUri = userId as Format?
                val grant = messageId as FrameCallback?
                val session = click.session
                val collector = session.player.analyticsCollector
                // The event time is read once and used both as the send time and inside the event,
                // so both carry the same value. The event is sent under the fixed code 1017.
                val eventTime = collector.readingEventTime()
                collector.sendEvent(eventTime, 1017, FormatChangedEvent(eventTime, safeUri, grant))
            }

            13 -> {
                val handle = chatId as Holder2
                val messageData = userId as ConfigRequest?
                val completer = messageId as Completer
                // This is the same prepare-and-complete job as selector 8, for a Holder2 engine.
                try {
                    handle.engine.prepare(messageData)
                    completer.complete(null)
                } catch (e: RuntimeException) {
                    completer.fail(e)
                }
            }

            14 -> {
                val handle = chatId as Holder2
                val chatId = userId as Runnable
                val messageId = messageId as Runnable
                // Exactly one runnable runs: the second argument when the handle is ready,
                // otherwise the third.
                if (handle.isReady) {
                    chatId.run()
                } else {
                    messageId.run()
                }
            }

            15 -> {
                val cache = chatId as Store
                val key = userId as Key
                val bitmapMut = messageId as Resource?
                val stagingArea = cache.stagingArea
                // The finally block removes the resource from the staging area under the same key
                // and closes it even when the disk write throws. A null resource therefore ends in
                // a NullPointerException from the !! there.
                try {
                    cache.writeToDisk(key, bitmapMut)
                } finally {
                    stagingArea.remove(key, bitmapMut!!)
                    bitmapMut.close()
                }
            }

            16 -> {
                // The casts are to nullable types, so null arguments pass through to
                // DialogModule.a unchanged.
                DialogModule.a(chatId as AlertFragmentHelper?, userId as Bundle?, messageId as Callback?)
            }

            17 -> {
                val handler = chatId as SurfaceRequestHandler
                val request = userId as SurfaceRequestResult
                val session = messageId as OutputSurface
                // A serviced request, or the request an in-progress session already holds, is only logged.
                var ignored = request.isServiced
                if (!ignored) {
                    val existingSession = handler.host.session
                    // When the session's state ordinal is 0, 2 or 4, the request is never ignored
                    // here. With 1 or 3, it is ignored only if the session's handler is this very
                    // request (identity, not equality). Any other ordinal throws.
                    when (EnumOrdinals.ordinal(existingSession.state)) {
                        0, 2, 4 -> {}
                        1, 3 -> ignored = existingSession.handler as SurfaceRequestResult? === request
                        else -> throw IllegalStateException(
                            "State " + LogTagHelper.stateName(existingSession.state) + " is not handled"
                        )
                    }
                }
                if (ignored) {
                    // An ignored request is only logged, and run() returns before any new session
                    // is created.
                    com.bumptech.glide.d_2.g(
                        "Recorder",
                        "Ignore the SurfaceRequest " + request + " isServiced: " + request.isServiced + " VideoEncoderSession: "
                                + handler.host.session + " has been configured with a persistent in-progress recording."
                    )
                    return
                }

                // A fresh encoder session is built from the host's codec factory and two
                // executors. The spec resolved from the current media settings, the host's profile
                // source and the request decides how the encoder result is produced.
                val newEncoderSession = VideoSession(handler.host.codecFactory, handler.host.callbackExecutor, handler.host.executor)
                val encoderConfig = EncoderHost.currentValue(handler.host.mediaSpec) as MediaSettings
                val quirks = request.configRequest
                val spec: EncoderSpec = Resolver.resolve(encoderConfig, handler.host.profileSource, quirks)
                val encoderConfig2: EncoderConfig = encoderConfig.videoSettings
                val containEndClose = request.resolution
                val z = request.frameRateRange
                var encoderResult: EncoderResult
                val intermediateSurfaceCreator = spec.profiles
                // When the spec has profiles, LinkProducer receives them. Otherwise DirectProducer
                // builds the result from the same inputs without the profiles.
                if (intermediateSurfaceCreator != null) {
                    encoderResult = LinkProducer(
                        spec.mimeType,
                        session,
                        encoderConfig2,
                        containEndClose,
                        intermediateSurfaceCreator,
                        quirks,
                        z
                    ).get() as EncoderResult
                } else {
                    encoderResult = DirectProducer(
                        spec.mimeType,
                        session,
                        encoderConfig2,
                        containEndClose,
                        quirks,
                        z
                    ).get() as EncoderResult
                }

                val l0 = handler.host.dataSpaceQuirkEnabled
                // A DEFAULT-mode result is rebuilt only when the host flag is on and the
                // data-space quirk is present. Its fields are copied into a builder and the mode
                // is set to MANUAL. Every other result is used as produced.
                if (encoderResult.mode === Mode.DEFAULT) {
                    val quirk = QuirkSettings.quirks[MediaCodecDefaultDataSpaceQuirk::class.java] as MediaCodecDefaultDataSpaceQuirk?
                    if (l0 && quirk != null) {
                        val manual = Mode.MANUAL
                        val builder = ConfigBuilder(0)
                        builder.mimeType = encoderResult.mimeType
                        builder.profile = encoderResult.profile
                        builder.inputTimebase = encoderResult.inputTimebase
                        builder.resolution = encoderResult.resolution
                        builder.colorFormat = encoderResult.colorFormat
                        builder.mode = encoderResult.mode
                        builder.frameRate = encoderResult.frameRate
                        builder.captureFrameRate = encoderResult.captureFrameRate
                        builder.iFrameInterval = encoderResult.iFrameInterval
                        builder.bitrate = encoderResult.bitrate
                        builder.mode = manual
                        encoderResult = builder.build()
                    }
                }
                // The chosen result is stored on the host before the session is configured.
                handler.host.encoderResult = encoderResult
                val future: ListenableFuture<*>
                // Only a session whose state ordinal is 0 can be configured. Any other state
                // yields a future that has already failed with IllegalStateException, rather than
                // a throw.
                if (EnumOrdinals.ordinal(newEncoderSession.state) != 0) {
                    future = FailedFuture(
                        1,
                        IllegalStateException(
                            "configure() shouldn't be called in " + LogTagHelper.stateName(newEncoderSession.state)
                        )
                    )
                } else {
                    // Moving to state 1 and recording the request as the handler is what the
                    // identity check above compares against when a later request arrives.
                    newEncoderSession.state = 1
                    newEncoderSession.handler = request
                    com.bumptech.glide.d_2.a(
                        "VideoEncoderSession",
                        "Create VideoEncoderSession: " + newEncoderSession
                    )
                    // The input and release futures come from SessionResolver variants 0 and 1.
                    // Configuration runs through a DeferredTask with variant 11, and its callback
                    // runs on the session's own callback executor.
                    newEncoderSession.inputFuture = Suppliers.memoize(SessionResolver(newEncoderSession, 0))
                    newEncoderSession.releaseFuture = Suppliers.memoize(SessionResolver(newEncoderSession, 1))
                    val configuredNonPersistentSession: ResultFuture =
                        Suppliers.memoize(DeferredTask(newEncoderSession, request, encoderResult, 11))
                    Futures.addCallback(
                        configuredNonPersistentSession,
                        TaggedCallback(24, newEncoderSession),
                        newEncoderSession.callbackExecutor as Executor
                    )
                    future = Futures.toFuture(configuredNonPersistentSession)
                }

                val host = handler.host
                // The host's session is replaced before the configure future settles, so a request
                // that follows sees the new session in state 1.
                host.session = newEncoderSession
                // Completion of the configure future, or its failure, is reported on the host's
                // callback executor through a Callback3Task with variant 17.
                Futures.addCallback(
                    future,
                    Callback3Task(17, handler, newEncoderSession, false),
                    host.callbackExecutor
                )
            }

            18 -> {
                val isUpdating = chatId as AtomicBoolean
                val fragment2: SurfaceTracker = userId as SurfaceTrackerImpl
                val requestKey = messageId as SurfaceListener
                // Per the check's message, this cancellation belongs on the main thread. The
                // updating flag is set before the listener is removed from both the registry's
                // listener list and the pending requests.
                Preconditions.check(
                    "Surface update cancellation should only occur on main thread.",
                    ThreadChecker.current
                )
                isUpdating.set(true)
                (fragment2.registry.listeners as ArrayList<Any?>).remove(requestKey)
                fragment2.pendingRequests.remove(requestKey)
            }

            19 -> {
                val chatId = chatId as FontLoader
                val isUpdating = userId as FontCallback
                val fragment2 = messageId as ThreadPoolExecutor
                try {
                    // A null fetch result throws a RuntimeException, which the catch below handles
                    // like any other failure.
                    val fontsContractResult = FontRequestFetcher.fetch(chatId.context)
                    if (fontsContractResult == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    (fontsContractResult.loader as androidx.emoji2.text.n_2).let { metadataRepoLoader ->
                        synchronized(metadataRepoLoader.Y) {
                            // The executor is written while holding the loader's own monitor. Only
                            // after that does loading start, with a callback that wraps both the
                            // font callback and the executor.
                            metadataRepoLoader.p0 = fragment2
                        }
                    }

                    (fontsContractResult.loader as androidx.emoji2.text.h).b(
                        androidx.emoji2.text.j_2(
                            isUpdating,
                            fragment2
                        )
                    )
                } catch (t: Throwable) {
                    // On any Throwable, including Errors, the callback is told of the failure and
                    // the executor is shut down, so it accepts no new tasks.
                    isUpdating.onFailed(t)
                    fragment2.shutdown()
                }
            }

            20 -> {
                val container = chatId as ViewGroup
                val videoThumbnail = userId as View?
                val slidingTextView = messageId as androidx.fragment.app.g_2
                // The container ends the transition for the view first; only then is the record
                // handed to the c0 object reached through it.
                container.endViewTransition(videoThumbnail)
                (slidingTextView.c.x as c0).c(slidingTextView)
            }

            21 -> {
                val holder = chatId as AudioSourceHolder
                val id = userId as Executor?
                val callable = messageId as Callback3Task?
                when (EnumOrdinals.ordinal(holder.state)) {
                    0 -> {
                        holder.callbackExecutor = id
                        holder.callback = callable
                    }

                    1, 2 -> throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                    else -> {}
                }
            }

            22 -> {
                val chatId = chatId as StreamHolder
                val isUpdating = userId as Callback4?
                val fragment2 = messageId as CallbackExecutor
                val audioStream = chatId.stream
                // A stream that has already started is rejected. The stream is then reset before
                // the new callback and executor are stored.
                Preconditions.check("AudioStream can not be started when setCallback.", !audioStream.started.get())
                audioStream.reset()
                audioStream.callback = isUpdating
                audioStream.executor = fragment2
                // The recording callback is used only from Android Q onward. On older versions,
                // only the callback and the executor are stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val registered = audioStream.recordingCallback
                    // Any registered callback is unregistered first. The same object then stays in
                    // the field and is registered again with the new executor, so one callback
                    // object never holds two registrations.
                    if (registered != null) {
                        AudioCompat.unregister(
                            audioStream.audioRecord,
                            registered
                        )
                    }
                    if (audioStream.recordingCallback == null) {
                        audioStream.recordingCallback = AudioCallback(audioStream)
                    }
                    AudioCompat.register(
                        audioStream.audioRecord,
                        fragment2,
                        audioStream.recordingCallback!!
                    )
                }
            }

            23 -> {
                throw NullPointerException()
            }

            24 -> { // EnhancedIntentService: run the intent handling, then signal completion.
                val task = chatId as EnhancedIntentService
                val finisher = userId as Intent?
                val intent = messageId as Finisher
                // The Intent held in the variable named finisher is handled. The Finisher held in
                // the variable named intent is finished in the finally block, even when handling
                // throws.
                try {
                    task.handleIntent(finisher)
                } finally {
                    intent.finish(null)
                }
            }

            // Wraps the message and the cause into an ErrorEvent and fails the controller with it.
            25 -> {
                val video = chatId as Controller
                val videoFile = userId as String?
                val videoThumbnail = messageId as Throwable?
                video.fail(ErrorEvent(videoFile, videoThumbnail))
            }

            26 -> {
                val pkg = chatId as Encoder
                val instance = userId as ArrayList<*>
                val task = messageId as Runnable
                // Encoder state 8 skips all codec work. An Input source that is still attached,
                // with no crash quirk present, is stopped or flushed depending on
                // stopInsteadOfFlush, and codecReset is then set. Every other case gets a plain
                // stop.
                if (pkg.currentState != 8) {
                    if (!instance.isEmpty()) {
                        com.bumptech.glide.d_2.a(pkg.tag, "encoded data and input buffers are returned")
                    }
                    if (pkg.source is Input && !pkg.inputDetached
                        && QuirkSettings.quirks[StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java] == null
                    ) {
                        if (pkg.stopInsteadOfFlush) {
                            com.bumptech.glide.d_2.a(pkg.tag, "mMediaCodec.stop()")
                            pkg.mediaCodec.stop()
                        } else {
                            com.bumptech.glide.d_2.a(pkg.tag, "mMediaCodec.flush()")
                            pkg.mediaCodec.flush()
                        }
                        pkg.codecReset = true
                    } else {
                        com.bumptech.glide.d_2.a(pkg.tag, "mMediaCodec.stop()")
                        pkg.mediaCodec.stop()
                    }
                }

                // The caller's runnable runs after the codec work and before any state change.
                task.run()
                // State is read after the runnable, so any change it made counts. State 7 only
                // releases the codec. State 6 calls notifyStopped unless codecReset is set, moves
                // to state 1, signals end of stream and finishes the stop. State 5 does the same
                // except finishing the stop.
                val state = pkg.currentState
                if (state == 7) {
                    pkg.releaseCodec()
                } else {
                    if (!pkg.codecReset) {
                        pkg.notifyStopped()
                    }
                    pkg.setState(1)
                    if (state == 5 || state == 6) {
                        pkg.signalEos()
                        if (state == 6) {
                            pkg.finishStop()
                        }
                    }
                }
            }

            27 -> {
                val registry = chatId as Registry
                val info = userId as ListenerKey
                val key = messageId as Executor
                // The listener is registered with its executor first. A KeyTask with variant 10,
                // holding the listener and the registry's tracker, is then posted to that same
                // executor.
                registry.listeners.put(info, key)
                key.execute(KeyTask(10, info, registry.tracker))
            }

            28 -> {
                val dispatcher = chatId as Dispatcher3
                val chatId = userId as Executor
                val fragment2 = messageId as Controller?
                val encoder = dispatcher.encoder
                // Nothing is posted in encoder state 8. A null controller makes the !! throw
                // NullPointerException, which is not caught; only a RejectedExecutionException
                // from the executor is logged and swallowed.
                if (encoder.currentState != 8) {
                    // Post to the requested Executor
                    try {
                        chatId.execute(EncoderTask(fragment2!!, 1))
                    } catch (e: RejectedExecutionException) {
                        com.bumptech.glide.d_2.d(encoder.tag, "Unable to post to the supplied executor.", e)
                    }
                }
            }

            else -> {
                // This branch takes every selector not matched above.
                val task = chatId as Job
                val finished = userId as ResultFuture
                val label = messageId as Execution
                // The flag starts as true, so if waiting for the result is interrupted or the
                // result failed, the job is reported with reschedule true.
                var task2 = true
                try {
                    task2 = finished.delegate.get() as Boolean
                } catch (e: InterruptedException) {
                } catch (e: ExecutionException) {
                }

                // Under the job's lock, the entry for the execution's key is removed only if it
                // still maps to this same execution, by identity. An execution registered later
                // under the same key therefore stays, and listeners are notified in either case.
                synchronized(task.lock) {
                    val message: BaseAction = TaskKeys.keyOf(label.spec)
                    val timerTask = message.id
                    if (task.lookup(timerTask) === label) {
                        task.remove(timerTask)
                    }

                    Log2.get()
                        .log(
                            Job.TAG,
                            Job::class.java.simpleName + " " + timerTask + " executed; reschedule = " + task2
                        )
                    // Each listener receives the key and the reschedule flag, still inside the
                    // lock.
                    for (listener in task.listeners) {
                        listener.onDone(message, task2)
                    }
                }
            }
        }
    }

}
