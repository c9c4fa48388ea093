/*
 * Runs one of many small deferred actions, picked by an integer kind, on a target and payload that
 * are cast to whatever types that kind expects. Callers build instances and hand them to
 * executors, so run() does its work later on whichever thread runs the Runnable. The branches
 * cover typeface delivery, media session and playlist work, image capture callbacks, camera
 * observer cleanup, live data source registration and latch signalling, and any kind not matched
 * passes the payload to a ValueConsumer. A kind paired with the wrong target or payload type fails
 * with a cast exception only when run, and kind 10 chains into a kind 14 instance on another
 * executor.
 */
package app.tasks

import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.RemoteException
import android.os.ResultReceiver
import androidx.biometric.g_2
import androidx.lifecycle.A_2
import androidx.lifecycle.B_2
import androidx.lifecycle.C_2
import androidx.lifecycle.z_2
import androidx.media3.common.Format
import androidx.media3.transformer.TransformationRequest
import androidx.media3.ui.PlayerView
import callbacks.CallbackHolder
import camera.CameraHandle
import camera.CameraRepository
import camera.DataObserver
import camera.ImmediateObservable
import camera.InternalCameraInfo
import camera.ManagedSurface
import camera.ObservedValue
import camera.ObserverAdapter
import capture.CallbackTask
import capture.CaptureQueue
import capture.CaptureRequest
import capture.ImageCaptureCallback
import capture.TakePictureCallback
import checks.Conditions
import checks.Threads
import collection.MapEntry
import com.bumptech.glide.d_2
import compat.SessionCompatImpl
import concurrent.ResultFuture
import concurrent.SettableResult
import coroutines.Launcher
import expo.modules.camera.ExpoCameraView
import expo.modules.camera.PictureOptions
import expo.modules.kotlin.Promise
import future.CompleterFuture
import future.ResultCompleter
import image.CameraDetails
import image.ImageFrame
import image.OutputResult
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import live.MergedLiveData
import model.AudioSettings
import model.MediaDetails
import model.TrackGroups
import pending.CaptureContext
import picture.SavePictureBlock
import playlist.PlaylistChunk
import playlist.PlaylistLoader
import playlist.PlaylistSource
import relay.RelayCallback
import session.CommandResult
import session.ControllerCallback
import app.dispatch2.ControllerInfo
import session.ListenerEvent
import app.dispatch2.PlayerListener
import session.PlayerState
import session.PlayerWrapper
import session.RemoteControllerCallback
import session.SessionImpl
import session.SessionStub
import shared.ObservableHolder
import shared.SessionReference
import text.CueList
import tracking.PlaylistBundle
import transform.TransformerHost
import util.Checks
import util.EventDispatcher
import util.Logger
import util.ValueConsumer
import web.UrlCallback
import work.LatchedTask

/**
 * Holds no state besides these three values; target and payload are untyped and only gain meaning
 * through the branch that kind selects, so each creator must pair them to match that branch.
 */
class DispatchRunnable(val kind: Int, val target: Any?, val payload: Any?) : Runnable {

    // The controller is part of the signature but not needed to run the task.
    constructor(session: SessionImpl?, controller: ControllerInfo?, runnable: Runnable?) : this(5, session, runnable)

    override fun run() {
        when (kind) {
            0 -> {
                // The typeface may be null and is passed through unchanged.
                target as TypefaceTarget
                payload as Typeface?

                target.applyTypeface(payload)
            }
            1 -> {
                target as SessionReference
                payload as Format?

                val primaryMediaSource = target.manager
                // A session is acquired only while the manager's prepare count is nonzero and this
                // reference has not been released; otherwise the task does nothing and the
                // reference is not registered.
                if (primaryMediaSource.prepareCount != 0 && !target.released) {
                    // Whenever the prepare count is nonzero the playback looper must already be
                    // set, or this assertion throws.
                    val looper = primaryMediaSource.playbackLooper!!
                    target.session = primaryMediaSource.acquireSession(
                        looper,
                        target.eventDispatcher,
                        payload,
                        false,
                    )
                    // Registered with the manager only after its session has been assigned.
                    primaryMediaSource.references.add(target)
                }
            }
            2 -> {
                target as PlaylistLoader
                payload as PlaylistChunk

                val callbacks: CallbackHolder = target.callback
                // The chunk's URL is the key into the owner's tracker; the cast requires a bundle
                // to exist for that URL, so an unknown URL throws instead of being skipped.
                val url = payload.playlistUrl
                ((callbacks.owner as PlaylistSource).tracker.bundles
                    .get(url) as PlaylistBundle)
                    .load(true)
            }
            3 -> {
                target as PlaylistBundle
                payload as Uri?

                target.loadPending = false
                target.loadPlaylist(payload)
            }
            4 -> {
                target as SessionImpl
                payload as SettableResult

                // The state is built on the thread running this task and handed over through the
                // settable result to whoever holds it.
                payload.set(target.createState())
            }
            5 -> {
                target as SessionImpl
                payload as Runnable

                payload.run()
            }
            6 -> {
                target as SessionImpl
                payload as PlayerWrapper

                // Attaches the player to the session and builds its initial state.
                val handler = target.legacyStub
                // The wrapper and its listener are stored on the session before any callback
                // fires, so code reached from onPlayerChanged sees the new player.
                target.playerWrapper = payload
                val callback = PlayerListener(target, payload)
                payload.addListener(callback)
                target.playerListener = callback

                try {
                    // A RemoteException here is only logged, so activation and state building
                    // below still go ahead.
                    handler.controllerCallback.onPlayerChanged(0, payload)
                } catch (e: RemoteException) {
                    Logger.error("MediaSessionImpl", "Exception in using media1 API", e)
                }

                val manager = (handler.sessionCompat.impl as SessionCompatImpl).mediaSession
                manager.setActive(true)

                // Builds the initial state as a snapshot of the player; fields behind an
                // unavailable command take defaults, e.g. without command 22 the volume is 1f, and
                // without command 23 the device volume is 0 and muted is false.
                target.playerState = PlayerState(
                    payload.getPlayerError(), 0, payload.createSessionPositionInfo(),
                    payload.createPositionInfo(), payload.createPositionInfo(), 0,
                    payload.getPlaybackParameters(), payload.getRepeatMode(), payload.getShuffleModeEnabled(),
                    payload.getVideoSize(), payload.getCurrentTimeline(),
                    0,
                    if (payload.isCommandAvailable(18))
                        payload.getPlaylistMetadata()
                    else
                        MediaDetails.EMPTY,
                    if (payload.isCommandAvailable(22)) payload.getVolume() else 1f,
                    if (payload.isCommandAvailable(21))
                        payload.getAudioAttributes()
                    else
                        AudioSettings.DEFAULT,
                    if (payload.isCommandAvailable(28))
                        payload.getCurrentCues()
                    else
                        CueList.EMPTY,
                    payload.getDeviceInfo(),
                    if (payload.isCommandAvailable(23)) payload.getDeviceVolume() else 0,
                    payload.isCommandAvailable(23) && payload.isDeviceMuted(),
                    payload.getPlayWhenReady(), 1, payload.getPlaybackSuppressionReason(),
                    payload.getPlaybackState(), payload.isPlaying(), payload.isLoading(),
                    payload.getMediaMetadata(), payload.getSeekBackIncrement(),
                    payload.getSeekForwardIncrement(), payload.getMaxSeekToPreviousPosition(),
                    if (payload.isCommandAvailable(30)) payload.getCurrentTracks() else
                        TrackGroups.EMPTY,
                    payload.getTrackSelectionParameters(),
                )
                // Available commands are applied only after the state snapshot exists.
                target.onCommandsChanged(payload.getAvailableCommands())
            }
            7 -> {
                target as ResultFuture
                payload as ResultReceiver

                // Reads the finished future's value: cancellation maps to result code 1, while
                // execution failure or interruption maps to -1, each logged as a warning.
                val result: CommandResult = try {
                    Checks.checkNotNull(target.value as CommandResult?, "SessionResult must not be null")
                } catch (e: CancellationException) {
                    Logger.warn(
                        "MediaSessionLegacyStub",
                        "Custom command cancelled",
                        e,
                    )
                    CommandResult(1)
                } catch (e: ExecutionException) {
                    Logger.warn(
                        "MediaSessionLegacyStub",
                        "Custom command failed",
                        e,
                    )
                    CommandResult(-1)
                } catch (e: InterruptedException) {
                    Logger.warn(
                        "MediaSessionLegacyStub",
                        "Custom command failed",
                        e,
                    )
                    CommandResult(-1)
                }
                // The receiver gets the code and extras of whichever result the block above
                // produced.
                payload.send(result.resultCode, result.extras)
            }
            8 -> {
                target as SessionStub
                payload as ControllerCallback

                // The callback must be a RemoteControllerCallback, since its binder is the lookup
                // key; X is called only when E finds an item, so an unknown binder is ignored.
                val item = target.connectedControllers.E(
                    (payload as RemoteControllerCallback).binder,
                )
                if (item != null) {
                    target.connectedControllers.X(item)
                }
            }
            9 -> {
                target as SessionStub
                // The controller may be null and is passed through to t unchanged.
                payload as ControllerInfo?

                target.connectedControllers.t(payload)
            }
            10 -> {
                target as ImageCaptureCallback
                val closeable: AutoCloseable = payload as ImageFrame

                val request: CaptureRequest = target.request
                // All capture callbacks must run on the main thread; this throws otherwise.
                Threads.checkMainThread()
                if (request.aborted) {
                    // An aborted request has no consumer for the frame, so it is closed here to
                    // release it.
                    closeable.close()
                } else {
                    // The capture signal's future must already be done before the image result is
                    // accepted; otherwise checkState fails with the given message.
                    Conditions.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        request.captureSignal.future.isDone(),
                    )
                    request.markCaptured()
                    val callback = request.callback
                    // Ownership of the frame passes to a kind 14 task on the callback's executor,
                    // which closes it once its bytes are copied.
                    callback.executor.execute(DispatchRunnable(14, callback, closeable))
                }
            }
            11 -> {
                target as ImageCaptureCallback
                payload as Bitmap?

                val request = target.request
                Threads.checkMainThread()
                // Nothing is forwarded for an aborted request, and the bitmap needs no release.
                if (!request.aborted) {
                    val callback = request.callback
                    callback.executor.execute(CallbackTask(callback, payload, 2))
                }
            }
            12 -> {
                target as ImageCaptureCallback
                payload as OutputResult?

                val request = target.request
                Threads.checkMainThread()
                if (!request.aborted) {
                    // Same ordering rule as kind 10: the capture signal must be done before the
                    // final result is accepted.
                    Conditions.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        request.captureSignal.future.isDone(),
                    )
                    request.markCaptured()
                    Threads.checkMainThread()
                    val callback = request.callback
                    callback.executor.execute(CallbackTask(callback, payload, 0))
                }
            }
            13 -> {
                target as CaptureQueue
                payload as CaptureRequest?

                target.activeRequests.remove(payload)
            }
            14 -> {
                target as TakePictureCallback
                val frame = payload as ImageFrame

                // The callback's context must be set before a frame arrives, or this assertion
                // throws.
                val context: CaptureContext = target.context!!
                val promise = context.promise as Promise
                val options = context.options as PictureOptions

                // Copies the data of all planes into one byte array.
                val planes = frame.getPlanes()
                // First pass sums the remaining bytes of every plane without moving buffer
                // positions, so the second pass sees the same counts; e.g. planes with 3 and 5
                // bytes give an 8-byte array.
                var size = 0
                for (plane in planes) {
                    size += plane.getBuffer().remaining()
                }
                val bytes = ByteArray(size)
                var offset = 0
                for (plane in planes) {
                    val buffer: ByteBuffer = plane.getBuffer()
                    val remaining = buffer.remaining()
                    // Each plane is appended at the running offset: with 3 and 5 bytes, the first
                    // fills 0 to 2 and the second 3 to 7.
                    buffer.get(bytes, offset, remaining)
                    offset += remaining
                }
                if (options.fastMode) {
                    // In fast mode the promise resolves with null at once, before saving begins;
                    // the same promise is still passed to the save block.
                    promise.resolve(null as Any?)
                }
                val directory = context.directory as File
                val view = context.view as ExpoCameraView
                val runtime = context.runtime as expo.modules.kotlin.runtime.Runtime
                // Saving runs in the view's scope on the copied bytes, so it does not depend on
                // the frame.
                Launcher.launch(
                    view.scope,
                    null,
                    null,
                    SavePictureBlock(view, bytes, promise, options, runtime, directory, null),
                    3,
                )
                // The frame is closed here on every path after its bytes are copied, completing
                // the ownership handed over by kind 10.
                frame.close()
            }
            15 -> {
                target as TransformerHost
                payload as TransformationRequest?

                (target.listeners as EventDispatcher).sendEvent(
                    -1,
                    ListenerEvent(8, target, payload),
                )
            }
            16 -> {
                target as UrlCallback
                payload as String?

                val webView = target.webView
                // The result is paired with the web view's current URL as read when the task runs.
                webView.onUrlResult(payload, webView.url)
            }
            17 -> {
                target as CameraHandle
                payload as C_2<*>?

                target.getCameraInfo().getCameraState().removeObserver(payload)
            }
            18 -> {
                val info: CameraDetails = target as InternalCameraInfo
                payload as g_2?

                info.getState().removeStateObserver(payload)
            }
            19 -> {
                target as CameraRepository
                payload as CameraHandle?

                synchronized(target.lock) {
                    // Removal and the emptiness check share the repository lock, so no other
                    // thread holding that lock can add or remove a camera between them.
                    target.cameras.remove(payload)
                    if (target.cameras.isEmpty()) {
                        // Once the last camera is removed the release completer must exist; it
                        // completes with null and both release fields are cleared.
                        target.releaseCompleter!!.set(null)
                        target.releaseCompleter = null
                        target.releaseFuture = null
                    }
                }
            }
            20 -> {
                target as ImmediateObservable
                payload as DataObserver

                try {
                    // Reading the result's value can throw; those failures reach the observer
                    // through onError instead of escaping run().
                    payload.onNewData(target.result.value)
                } catch (e: ExecutionException) {
                    payload.onError(e)
                } catch (e: InterruptedException) {
                    payload.onError(e)
                }
            }
            21 -> {
                target as ManagedSurface
                payload as String?

                try {
                    // Blocks until the surface's termination future completes, then decrements the
                    // shared active count and logs it with the total.
                    target.terminationFuture.get()
                    target.printCounts(
                        ManagedSurface.activeCount.decrementAndGet(),
                        ManagedSurface.totalCount.get(),
                        "Surface terminated",
                    )
                } catch (e: Exception) {
                    // The payload is logged as the stack trace text for this surface.
                    d_2.c("DeferrableSurface", "Unexpected surface termination for $target\nStack Trace:\n$payload")
                    // The surface's closed flag and use count are read under its lock for the
                    // message, and the failure is rethrown wrapped in an IllegalArgumentException.
                    synchronized(target.lock) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                target,
                                target.closed,
                                target.useCount,
                            ),
                            e,
                        )
                    }
                }
            }
            22 -> {
                target as Map.Entry<*, *>
                payload as ObservedValue

                (target.key as DataObserver).onNewData(payload.value)
            }
            23 -> {
                target as ObservableHolder
                payload as DataObserver

                val observable = target.liveData as B_2<*>
                // If the observable holds no value yet, the observer is not called at all.
                val result = observable.d() as ObservedValue?
                if (result != null) payload.onNewData(result.value)
            }
            24 -> {
                target as ObservableHolder
                payload as ResultCompleter

                val observable = target.liveData as B_2<*>
                val result = observable.d() as ObservedValue?

                if (result == null) {
                    payload.setException(IllegalStateException("Observable has not yet been initialized with a value."))
                } else {
                    payload.set(result.value)
                }
            }
            25 -> {
                PlayerView.a(target as PlayerView, payload as Bitmap?)
            }
            26 -> {
                target as MergedLiveData
                payload as z_2<*>?

                // Registers the source, refusing one that was added with another observer.
                val wrapper = ObserverAdapter(1, RelayCallback(1, target))
                // The null check happens only after the wrapper is created, and it throws before
                // the source map is touched.
                if (payload == null) {
                    throw NullPointerException("source cannot be null")
                }
                val newSource = A_2(payload, wrapper)
                // If the source is absent, a new entry is appended to the tail of the linked
                // source list, the size grows, and the expression yields null to mark the source
                // as newly added.
                val source = target.sources.getEntry(payload)
                val existingSource = (if (source != null) {
                    source.value
                } else {
                    MapEntry(payload, newSource)
                        .also {
                            target.sources.size++
                            val last = target.sources.end
                            // With an empty list the new entry becomes both start and end;
                            // otherwise it is linked after the old end and becomes the new end.
                            if (last == null) {
                                target.sources.start = it
                                target.sources.end = it
                            } else {
                                last.next = it

                                it.previous = last
                                target.sources.end = it
                            }
                        }
                    null
                }) as A_2<*>?

                if (existingSource != null && existingSource.b !== wrapper) {
                    throw IllegalArgumentException("This source was already added with the different observer")
                }

                // Only a newly added source is passed to f, and only while activeCount is above
                // zero.
                if (existingSource == null && target.activeCount > 0) {
                    payload.f(newSource)
                }
            }
            27 -> {
                target as LatchedTask
                payload as CountDownLatch

                try {
                    target.run()
                } finally {
                    // The latch counts down in finally, so a waiting thread is released even when
                    // the task throws.
                    payload.countDown()
                }
            }
            28 -> {
                target as ResultCompleter
                payload as CompleterFuture

                // The completer is set to null before the future is cancelled.
                target.set(null)
                payload.cancel(true)
            }
            else -> {
                // Every kind outside 0 to 28 lands here, and the payload, which may be null, is
                // passed to the consumer as is.
                target as ValueConsumer
                target.accept(payload)
            }
        }
    }
}
