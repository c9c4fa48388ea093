/*
 * Runs exactly one small task per call to run, chosen by taskId, after casting target and payload
 * to the types that task expects. Task ids 0 through 28 each have their own branch, and any other
 * id falls through to the network-event branch. Task 1 creates a context and then schedules task 2
 * on that context's native-modules queue thread, plus a DispatchRunnable on the UI thread. Several
 * tasks wrap a payload exception in FrameProcessingException before passing it to an error
 * listener. Task 27 changes counters and flags on the PlayerController across calls, so its result
 * depends on the updates that came before it.
 */
package app.tasks3

import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.media.metrics.NetworkEvent
import android.media.metrics.TrackChangeEvent
import android.os.Process
import android.util.ArrayMap
import android.util.Log
import android.view.Surface

import androidx.media3.common.Format
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.f_2
import androidx.media3.effect.g_2
import androidx.media3.effect.i
import androidx.media3.effect.p_2

import cameraapi.CameraEntry
import cameraapi.CameraListException
import cameracompat.CameraAccessError
import cameracompat.CameraManagerWrapper
import cameracore.CaptureListener
import cameracore.ObservedValue
import cameracore.UseCaseState
import cameracore.ValueObserver

import capture.CameraInstance
import capture.CaptureCamera
import capture.CaptureResultListener
import capture.CaptureResultListeners
import capture.SessionHandle

import com.bumptech.glide.manager.j_2
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.google.common.util.concurrent.ListenableFuture

import concurrent.FutureCompleter

import events.StateChange

import executor.TaskExecutor

import expo.modules.webview.DomWebView
import expo.modules.webview.ScrollToParam

import frameprocessing.FramePipeline
import frameprocessing.FrameStage
import frameprocessing.FrameTask

import futures.CancellationMarker
import futures.ChainedFuture

import handlers.MessageHandler

import imaging.ImageProcessor

import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import listeners.StateListener

import media.FrameProcessingException
import media.ImageWriterHolder
import media.TimelineView

import messages.QueuedMessage

import metrics.PlaybackMetricsReporter

import notify.ListenerNotifier

import playback.DiagnosticRecorder
import playback.ItemHolder
import playback.PlaybackState
import playback.PlayerController

import reactinit.DispatchRunnable

import tracks.TrackFormat

import updates.PlaybackStateUpdate

import work.PushWorkRunnable

/** Runs one of several small tasks, selected by [taskId], on [target] with [payload]. */
public class TaskRunnable(public val taskId: Int, public val target: Any?, public val payload: Any?) : Runnable {

    /** The long argument is not used. */
    public constructor(program: GlShaderProgram, e: Exception, ignoredValue: Long, taskId: Int) : this(taskId, program, e)

    /**
     * Each branch returns straight after its work, so one call runs one task. A taskId that does
     * not match the objects passed in fails with ClassCastException at that branch's first cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Only task 27 reads this. It starts true and is cleared when no discontinuity is pending,
        // or when the new state keeps the same period at the current position.
        var discontinuity = true
        when (taskId) {
            // Cancels the dependent future only when the chained future's value is a
            // CancellationMarker. cancel(false) does not interrupt work that is already running.
            0 -> {
                val chained = target as ChainedFuture
                val future = payload as ListenableFuture<*>
                if (chained.value is CancellationMarker) {
                    future.cancel(false)
                }
                return
            }
            1 -> {
                val reactInstanceManager = target as ReactInstanceManager
                val initParams = payload as j_2
                // The end marker is logged before the wait, so it marks when this thread starts,
                // not when context creation begins.
                ReactMarker.logMarker(ReactMarkerConstants.REACT_CONTEXT_THREAD_END)
                // The loop re-checks its condition after every wakeup and after every
                // InterruptedException. Interrupts are swallowed, and only a notify on the same
                // object with the condition false lets the task go on.
                synchronized(reactInstanceManager.t) {
                    while (reactInstanceManager.t) {
                        try {
                            (reactInstanceManager.t as java.lang.Object).wait()
                        } catch (unused: InterruptedException) {
                            // keep waiting while the flag is set
                        }
                    }
                }
                // Set before context creation and reset to false in the catch below, so it stays
                // true only when creation succeeds.
                reactInstanceManager.s_3 = true
                val context: ReactContext
                try {
                    // The priority change applies to the thread running this task and outlasts the
                    // task.
                    Process.setThreadPriority(-4)
                    ReactMarker.logMarker(ReactMarkerConstants.VM_INIT)
                    // The context is built from an executor newly created by the factory, together
                    // with the bundle loader from initParams.
                    context = reactInstanceManager.c(
                        (initParams.y as JavaScriptExecutorFactory).create(),
                        initParams.X as JSBundleLoader
                    )
                } catch (e: Exception) {
                    // On failure both fields are reset and the exception goes to the handler.
                    // Nothing is scheduled afterwards.
                    reactInstanceManager.s_3 = false
                    reactInstanceManager.d = null
                    reactInstanceManager.i.handleException(e)
                    return
                }
                try {
                    // Also cleared on the success path, so after this task the field is null
                    // either way.
                    reactInstanceManager.d = null
                    ReactMarker.logMarker(ReactMarkerConstants.PRE_SETUP_REACT_CONTEXT_START)
                    val setupRunnable = DispatchRunnable(7, reactInstanceManager)
                    // Task 2 runs on the native-modules queue thread while setupRunnable runs on
                    // the UI thread. This code does not fix which of the two runs first.
                    context.runOnNativeModulesQueueThread(TaskRunnable(2, reactInstanceManager, context))
                    UiThreadUtil.runOnUiThread(setupRunnable)
                } catch (e: Exception) {
                    // Exceptions thrown while scheduling go to the same handler as creation
                    // failures.
                    reactInstanceManager.i.handleException(e)
                }
                return
            }
            2 -> {
                val reactInstanceManager = target as ReactInstanceManager
                val bridgeReactContext = payload as BridgeReactContext
                try {
                    // Exceptions are caught here so that they reach the manager's handler instead
                    // of escaping the queue thread.
                    reactInstanceManager.l(bridgeReactContext)
                } catch (e: Exception) {
                    reactInstanceManager.i.handleException(e)
                }
                return
            }
            3 -> {
                (target as MessageHandler).handleMessage(payload as QueuedMessage)
                return
            }
            4 -> {
                MessageQueueThreadImpl.a(target as SimpleSettableFuture<Any?>, payload as Callable<Any?>)
                return
            }
            5 -> {
                val camera = target as CaptureCamera
                val listener = payload as CaptureListener
                // The listener is removed from both the callback set and the executor map, so
                // neither one keeps a reference to it.
                val registry = camera.callbackRegistry
                (registry.callbacks as HashSet<Any?>).remove(listener)
                (registry.executors as ArrayMap<Any?, Any?>).remove(listener)
                return
            }
            6 -> {
                val resultListeners = target as CaptureResultListeners
                val totalCaptureResult = payload as TotalCaptureResult
                // Finished listeners are collected first and removed after the loop, because
                // removing from a HashSet while iterating over it would throw
                // ConcurrentModificationException.
                val completed = HashSet<CaptureResultListener>()
                val listeners = resultListeners.listeners as HashSet<CaptureResultListener>
                for (listener in listeners) {
                    // A true return marks the listener as finished with this capture.
                    if (listener.onCaptureResult(totalCaptureResult)) {
                        completed.add(listener)
                    }
                }
                // listeners that report completion are dropped
                if (!completed.isEmpty()) {
                    listeners.removeAll(completed)
                }
                return
            }
            7 -> {
                (target as ValueObserver).onValue(payload as ObservedValue)
                return
            }
            8 -> {
                // The surface is released before the SurfaceTexture it draws into.
                val surface = target as Surface
                val texture = payload as SurfaceTexture
                surface.release()
                texture.release()
                return
            }
            9 -> {
                val cameraInstance = target as CameraInstance
                val useCaseId = payload as String
                // Logged before the lookup, so the message appears even for unknown ids.
                cameraInstance.log("Use case " + useCaseId + " INACTIVE", null)
                val states = cameraInstance.useCases.stateMap as LinkedHashMap<String, Any?>
                // An unknown id skips the state change, but updateState below still runs.
                if (states.containsKey(useCaseId)) {
                    val state = states[useCaseId] as UseCaseState
                    state.active = false
                    // An entry is removed only when it is both inactive and detached. A use case
                    // that is still attached stays in the map with active set to false.
                    if (!state.attached) {
                        states.remove(useCaseId)
                    }
                }
                // Runs on every path through this task.
                cameraInstance.updateState()
                return
            }
            10 -> {
                val camera = target as CaptureCamera
                val session = payload as SessionHandle
                (camera.sessionRegistry.openSessions as HashSet<Any?>).remove(session)
                return
            }
            11 -> {
                val presenceSource = target as CameraPresenceSource
                val completer = payload as FutureCompleter
                try {
                    // The ids are read fresh on each run, so the list reflects the camera manager
                    // at the time of this call.
                    val cameraIds = (presenceSource.cameraManager as CameraManagerWrapper).getCameraIds()
                    val cameras = ArrayList<CameraEntry>(cameraIds.size)
                    for (cameraId in cameraIds) {
                        // Each entry wraps a single-id list and a null second argument.
                        val ids = arrayListOf(cameraId)
                        cameras.add(CameraEntry(ids, null))
                    }
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: " + cameras.joinToString())
                    // The source is told about the result before the completer is settled. On
                    // success the source gets the list and a null error, and on failure it gets
                    // null and the wrapped error.
                    presenceSource.handleCameraListReceived(cameras, null)
                    completer.complete(cameras)
                } catch (e: CameraAccessError) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
                    val error = CameraListException(e)
                    presenceSource.handleCameraListReceived(null, error)
                    completer.fail(error)
                }
                return
            }
            12 -> {
                val processor = target as ImageProcessor
                val holder = payload as ImageWriterHolder
                // The processor is shut down before the holder is marked inactive and before its
                // writer is closed.
                processor.shutdown()
                (holder.active as AtomicBoolean).set(false)
                // A null writer is skipped, so this task also works for a holder whose writer was
                // never set.
                val imageWriter = holder.imageWriter as ImageWriter?
                if (imageWriter != null) {
                    imageWriter.close()
                }
                return
            }
            13 -> {
                DomWebView.c(target as ScrollToParam, payload as DomWebView)
                return
            }
            14 -> {
                (target as BaseGlShaderProgram).d.onError(FrameProcessingException.from(payload as Exception))
                return
            }
            15 -> {
                (target as f_2).g.onError(FrameProcessingException.from(payload as Exception))
                return
            }
            16 -> {
                val program = target as g_2
                val trackFormat = payload as TrackFormat
                program.h_2.update((trackFormat.format as Format).y)
                return
            }
            17 -> {
                (target as i).j.onError(FrameProcessingException.from(payload as InterruptedException))
                return
            }
            18 -> {
                (target as i).j.onError(FrameProcessingException.from(payload as Exception))
                return
            }
            19 -> {
                (target as i).j.onError(FrameProcessingException.from(payload as GlOperationException))
                return
            }
            20 -> {
                val processor = target as i
                val size = payload as OutputSize
                // Passes width first, then height.
                processor.j.onOutputSizeChanged(size.width, size.height)
                return
            }
            21 -> {
                (target as FrameStage).errorListener.onError(payload as FrameProcessingException)
                return
            }
            22 -> {
                p_2.a(target as p_2, payload as Exception)
                return
            }
            23 -> {
                val pushWork = target as PushWorkRunnable
                val exception = payload as FrameProcessingException
                (pushWork.owner as FramePipeline).errorListener.onError(exception)
                return
            }
            24 -> {
                val taskExecutor = target as TaskExecutor
                val task = payload as FrameTask
                // Exceptions from the task go to the executor's handler instead of propagating out
                // of run.
                try {
                    task.run()
                } catch (e: Exception) {
                    taskExecutor.handleException(e)
                }
                return
            }
            25 -> {
                (target as StateListener).onStateChanged(payload as StateChange)
                return
            }
            26 -> {
                val notifier = target as ListenerNotifier
                val change = payload as StateChange
                // The CopyOnWriteArrayList iterator reads a snapshot, so listeners added or
                // removed during this pass are not seen and no ConcurrentModificationException can
                // occur.
                val iterator = (notifier.listeners as CopyOnWriteArrayList<*>).iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as StateListener).onStateChanged(change)
                }
                return
            }
            27 -> {
                val player = target as PlayerController
                val update = payload as PlaybackStateUpdate
                // Acknowledgements accumulate across updates. For example, with 3 pending and an
                // update carrying 2, one remains and the state is not applied until the count
                // reaches 0.
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                // The flag is latched even while acknowledgements are still pending. The reason is
                // overwritten by the latest update that reports a discontinuity.
                if (update.positionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val timeline = (update.playbackState as PlaybackState).timeline
                    // When the timeline changes from non-empty to empty, the masking index resets
                    // to -1 and the masking position to 0.
                    if (!player.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingIndex = -1
                        player.maskingPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val timelines = (timeline as DiagnosticRecorder).timelines.asList()
                        // There must be one timeline per item holder, because holders are updated
                        // by index.
                        StateChecks.check(timelines.size == player.itemHolders.size)
                        for (index in timelines.indices) {
                            (player.itemHolders[index] as ItemHolder).timeline = timelines[index] as TimelineView
                        }
                    }
                    // -9223372036854775807L marks an unset time
                    var startPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val newState = update.playbackState as PlaybackState
                        // The same period at a requested position equal to the current position is
                        // not treated as a discontinuity.
                        if (newState.periodId.equals(player.playbackState.periodId)
                            && newState.requestedPositionUs == player.playbackState.positionUs) {
                            discontinuity = false
                        }
                        if (discontinuity) {
                            // For a non-ad period in a non-empty timeline, the period's offset is
                            // added to the requested position. For example, a requested position
                            // of 2000000 with offsetUs of 500000 gives a start position of
                            // 2500000.
                            if (!timeline.isEmpty() && !newState.periodId.isAd()) {
                                val periodId = newState.periodId
                                val requestedPositionUs = newState.requestedPositionUs
                                val periodKey = periodId.periodKey
                                val period = player.period
                                // getPeriod fills the player's reused period object, and its
                                // offsetUs is read on the next line.
                                timeline.getPeriod(periodKey, period)
                                startPositionUs = requestedPositionUs + period.offsetUs
                            } else {
                                // Ad periods and empty timelines use the requested position
                                // unchanged.
                                startPositionUs = newState.requestedPositionUs
                            }
                        }
                    } else {
                        // With no pending discontinuity, the update carries an unset start
                        // position and no discontinuity.
                        startPositionUs = -9223372036854775807L
                        discontinuity = false
                    }
                    // Cleared before the state is applied, so the flag does not carry over into
                    // the next update.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackState(
                        update.playbackState as PlaybackState,
                        1,
                        discontinuity,
                        player.pendingDiscontinuityReason,
                        startPositionUs,
                        -1,
                        false
                    )
                }
                return
            }
            28 -> {
                val reporter = target as PlaybackMetricsReporter
                val event = payload as TrackChangeEvent
                // Forwards the event unchanged to the reporter's playback session.
                reporter.playbackSession.reportTrackChangeEvent(event)
                return
            }
            else -> {
                // Every taskId outside 0 to 28 ends up here, so the payload must be a
                // NetworkEvent.
                val reporter = target as PlaybackMetricsReporter
                val event = payload as NetworkEvent
                reporter.playbackSession.reportNetworkEvent(event)
                return
            }
        }
    }
}
