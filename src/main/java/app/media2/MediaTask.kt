/*
 * Packs many small deferred actions into one Runnable; the kind chosen at construction picks the
 * branch of run, and target and argument are cast to whatever that branch expects. A kind paired
 * with the wrong objects therefore fails only when run executes, not when the task is built. The
 * branches cover event delivery, one-time and lazy provider wiring, thread setup before a task,
 * surface and texture setup for GL surface processors, forwarding of player video info and
 * counters, recording callbacks, and buffer and release handling for an AudioSource.
 */
package app.media2

import android.graphics.SurfaceTexture
import android.media.ImageWriter
import android.os.StrictMode
import android.view.Surface

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.core.util.Consumer

import app.dispatch2.SwitchingCallback

import audio.AudioSource
import audio.AudioSourceException
import audio.WorkerTask

import buffers.BufferProvider

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.blob.BlobCollector
import com.facebook.react.modules.blob.BlobModule

import config.Selection

import consumers.SwitchConsumer

import core.DeferredSurface
import core.SessionConfigBase
import core.SessionConfigBuilder

import dual.DualSurfaceProcessor
import dual.DualSurfaceReleaseCallback

import effects.GlRenderer
import effects.OutputSurface
import effects.ProcessingRequest
import effects.SurfaceProcessor
import effects.SurfaceReleaseCallback

import events.Event

import futures.Completer

import gl.GlChecks

import holders.FutureHolder

import inject.DeferredProvider
import inject.LazyProviderSet

import media.VideoInfo

import observers.SwitchObserver

import playback.PlaybackComponent
import playback.PlayerCallbackBridge
import playback.VideoInfoReceiver

import player.Counters
import player.PlayerListener
import player.VideoInfoEvent

import players.ComponentHolder

import providers.Provider

import recorder.AudioSourceCallback

import recording.CaptureCallback
import recording.OutputController
import recording.RecordEvent
import recording.RecordingSession
import recording.SurfaceSink

import support.EventInvoker
import support.ImageReleaseListener
import support.Ordinals

import surface.OutputSurfaceEvent
import surface.SurfaceRequestResult

import tasks.TaskCompletion

import textures.TextureSurfaceHolder

import threads.ConfiguredThreadFactory
import threads.ThreadTaskFuture

import util.Library

import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class MediaTask : Runnable {

    /**
     * Selects the branch in run; 0 to 28 each have their own branch, and any other value takes the
     * final AudioSource release branch.
     */
    @JvmField
    val kind: Int
    /**
     * Receiver of the action, of a type that depends on kind; the kind 19 branch never reads it.
     */
    @JvmField
    val target: Any?
    @JvmField
    val argument: Any?

    override fun run() {
        when (this.kind) {
            0 -> {
                (this.target as EventSink).deliver(this.argument as Event)
            }

            1 -> {
                val task = this.target as Runnable
                val completion = this.argument as TaskCompletion
                // Completion is signalled in finally, so it fires even when the task throws; the
                // exception still propagates afterwards.
                try {
                    task.run()
                } finally {
                    completion.complete()
                }
            }

            2 -> {
                val target = this.target as DeferredProvider
                val provider = this.argument as Provider
                // EMPTY marks a provider not yet supplied, so a second call finds a real delegate
                // and throws before touching the target; clearing the handler and setting the
                // delegate then happen together under the target's lock.
                if (target.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                synchronized(target) {
                    target.handler = null
                    target.delegate = provider
                }
            }

            3 -> {
                val target = this.target as LazyProviderSet
                val provider = this.argument as Provider
                synchronized(target) {
                    // A null values list means the set is still collecting providers, so this one
                    // is queued; once values exists, the provider is resolved at once through
                    // get(). Holding the lock keeps the two lists consistent across that switch.
                    if (target.values == null) {
                        target.providers.add(provider)
                    } else {
                        target.values.add(provider.get())
                    }
                }
            }

            4 -> {
                val factory = this.target as ConfiguredThreadFactory
                val runnable = this.argument as Runnable
                // The priority and, when present, the StrictMode policy are applied to the current
                // thread before the runnable starts, so the work runs under the factory's
                // settings.
                android.os.Process.setThreadPriority(factory.priority)
                factory.threadPolicy?.run { StrictMode.setThreadPolicy(this) }
                runnable.run()
            }

            5 -> {
                val task = this.target as Callable<*>
                val holder = this.argument as FutureHolder
                val future = holder.future as ThreadTaskFuture
                // Either the call's result or any thrown Exception completes the future; Errors
                // are not caught here.
                try {
                    future.set(task.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }

            6 -> {
                (this.target as ImageReleaseListener).onImageReleased(this.argument as ImageWriter)
            }

            7 -> {
                BlobCollector.a(this.target as ReactApplicationContext, this.argument as BlobModule)
            }

            8 -> {
                val target = this.target as SurfaceProcessor
                target.requests.add(this.argument as ProcessingRequest)
            }

            9 -> {
                val target = this.target as SurfaceProcessor
                val output = this.argument as OutputSurface
                // The opened surface is both registered with the renderer and stored under its
                // output, so the processor can later find the surface that belongs to each output.
                val surface = output.openSurface(target.executor, SwitchConsumer(1, target, output))
                target.renderer.registerOutputSurface(surface)
                target.outputSurfaces.put(output, surface)
            }

            10 -> {
                val target = this.target as SurfaceProcessor
                val request = this.argument as SurfaceRequestResult
                target.inputSurfaceCount++
                val renderer = target.renderer
                // The renderer must already be initialized and this must run on its GL thread
                // before a SurfaceTexture is created on the renderer's texture name.
                GlChecks.checkFlag(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkThread(renderer.glThread as Thread)
                val textureName = renderer.textureName
                val texture = SurfaceTexture(textureName)
                val size = request.resolution
                // The buffer size follows the requested resolution: a 1920x1080 request gives
                // 1920x1080 buffers.
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight())
                val surface = Surface(texture)
                val executor = target.executor
                request.setListener(executor, SwitchingCallback(13, target, request))
                request.provideSurface(surface, executor, SurfaceReleaseCallback(target, request, texture, surface))
                // The frame listener is attached only after the surface has been handed over, and
                // frame notifications reach the processor on its handler.
                texture.setOnFrameAvailableListener(target, target.handler)
            }

            11 -> {
                val output = this.target as OutputSurface
                val atomicReference = this.argument as AtomicReference<*>
                // The consumer is read from the reference when this runs, so whatever was stored
                // last at that moment receives the event.
                val consumer = atomicReference.get() as Consumer<Any?>
                consumer.accept(OutputSurfaceEvent(output))
            }

            12 -> {
                val holder = this.target as ComponentHolder
                val videoInfo = this.argument as VideoInfo
                (holder.component as PlaybackComponent).videoInfoListener.onVideoInfoChanged(videoInfo)
            }

            13 -> {
                (this.target as VideoInfoReceiver).onVideoInfoChanged(this.argument as VideoInfo)
            }

            14 -> {
                val target = this.target as PlayerCallbackBridge
                val videoInfo = this.argument as VideoInfo
                val listener = target.listener
                val tag = Library.TAG
                val player = listener.player
                // The video info is stored on the player before the event is sent, so a listener
                // that reads the player during the event sees the new value.
                player.videoInfo = videoInfo
                player.listenerSet.sendEvent(25, VideoInfoEvent(videoInfo))
            }

            15 -> {
                val target = this.target as PlayerCallbackBridge
                val counters = this.argument as Counters
                // Acquires the counters' monitor so earlier updates are visible.
                synchronized(counters) {}
                val listener = target.listener
                val tag = Library.TAG
                val collector = listener.player.eventCollector
                val context = collector.contextFor(collector.tracker.current as MediaKey)
                collector.dispatch(context, 1020, EventInvoker(context, counters, 13))
            }

            16 -> {
                val target = this.target as DualSurfaceProcessor
                val request = this.argument as SurfaceRequestResult
                target.inputSurfaceCount++
                val renderer = target.renderer
                // secondary selects which renderer texture name backs the new SurfaceTexture and
                // which processor field keeps it.
                val secondary = request.secondary
                val size = request.resolution
                GlChecks.checkFlag(renderer.initialized as AtomicBoolean, true)
                GlChecks.checkThread(renderer.glThread as Thread)
                val textureName = if (secondary) renderer.secondaryTextureName else renderer.primaryTextureName
                val texture = SurfaceTexture(textureName)
                texture.setDefaultBufferSize(size.getWidth(), size.getHeight())
                val newSurface = Surface(texture)
                request.provideSurface(newSurface, target.executor, DualSurfaceReleaseCallback(target, texture, newSurface))
                // Only the primary texture gets a frame listener, so frames on the secondary input
                // do not notify the processor by themselves.
                if (secondary) {
                    target.secondaryTexture = texture
                } else {
                    target.primaryTexture = texture
                    texture.setOnFrameAvailableListener(target, target.handler)
                }
            }

            17 -> {
                val target = this.target as DualSurfaceProcessor
                val output = this.argument as OutputSurface
                // Same steps as kind 9, with kind 2 of SwitchConsumer bound to the dual processor.
                val surface = output.openSurface(target.executor, SwitchConsumer(2, target, output))
                target.renderer.registerOutputSurface(surface)
                target.outputSurfaces.put(output, surface)
            }

            18 -> {
                val target = this.target as TextureSurfaceHolder
                val texture = this.argument as SurfaceTexture
                // The old texture and surface are captured first and released only after every
                // listener's player has switched to the new surface, so no player keeps pointing
                // at a released surface.
                val tex_temp = target.surfaceTexture
                val surf_temp = target.surface
                val newSurface = Surface(texture)
                target.surfaceTexture = texture
                target.surface = newSurface
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                // meanwhile do not disturb the loop.
                for (listener in target.listeners as CopyOnWriteArrayList<PlayerListener>) {
                    listener.player.setOutputSurface(newSurface)
                }
                tex_temp?.release()
                surf_temp?.release()
            }

            19 -> {
                val runnable = this.argument as Runnable
                try {
                    android.os.Process.setThreadPriority(10)
                } catch (e: Throwable) {
                    // Lowering the priority is best effort.
                }
                runnable.run()
            }

            // Hands the runnable to the executor; nothing runs on the current thread.
            20 -> {
                (this.target as Executor).execute(this.argument as Runnable)
            }

            21 -> {
                val target = this.target as RecordingSession
                val event = this.argument as RecordEvent
                target.eventListener.accept(event)
            }

            22 -> {
                val target = this.target as OutputController
                // The controller refreshes only if this is still its pending surface by identity;
                // a surface that has since been replaced is ignored.
                if ((this.argument as DeferredSurface) === target.pendingSurface) {
                    target.refresh()
                }
            }

            23 -> {
                val target = this.target as CaptureCallback
                val config: SessionConfigBase = this.argument as SessionConfigBuilder
                (config.captureConfig.callbacks as ArrayList<Any?>).remove(target)
                config.stateCallbacks.remove(target)
            }

            24 -> {
                val target = this.target as GlRenderer
                val surface = this.argument as Surface
                (target.surfaceSink as SurfaceSink).handleSurface(surface)
            }

            25 -> {
                val target = this.target as ComponentActivity
                val dispatcher = this.argument as OnBackPressedDispatcher
                val activityField = ComponentActivity.x
                target.lifecycle.a(SwitchObserver(1, dispatcher, target))
            }

            26 -> {
                val target = this.target as Selection?
                val hashSet = HashSet<Any?>()
                if (target != null) {
                    hashSet.addAll(target.items)
                }
            }

            27 -> {
                val target = this.target as AudioSourceCallback
                val error = this.argument as Throwable
                com.bumptech.glide.d_2.d("Recorder", "Error occurred after audio source started.", error)
                // Every error is logged, but only an AudioSourceException reaches the error
                // consumer; other throwables stop here.
                if (error is AudioSourceException) {
                    (target.errorConsumer as SwitchConsumer).accept(error)
                }
            }

            28 -> {
                val target = this.target as AudioSource
                val provider = this.argument as BufferProvider
                // With ordinal 0 or 1 a new provider is accepted, 2 throws, and any other ordinal
                // is ignored. The provider is set only when it differs by identity, so passing the
                // same provider again does nothing.
                val ordinal = Ordinals.ordinal(target.state)
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        throw AssertionError("AudioSource is released")
                    }
                } else if (target.bufferProvider !== provider) {
                    target.setBufferProvider(provider)
                }
            }

            else -> {
                val target = this.target as AudioSource
                val completer = this.argument as Completer
                try {
                    val ordinal = Ordinals.ordinal(target.state)
                    // Release work happens only from ordinal 0 or 1: the provider is cleared, the
                    // stream is marked released, the worker's stop task is queued, the stream is
                    // stopped and the state is set to 3. From any other state the branch just
                    // completes.
                    if (ordinal == 0 || ordinal == 1) {
                        target.setBufferProvider(null)
                        target.stream.released.getAndSet(true)
                        val worker = target.worker
                        // getAndSet returns the previous flag, so only the first release queues
                        // the WorkerTask with kind 3.
                        if (!worker.stopped.getAndSet(true)) {
                            worker.executor.execute(WorkerTask(worker, 3))
                        }
                        target.stopStream()
                        target.setState(3)
                    }
                    // The completer gets null on success and the thrown Throwable otherwise, so a
                    // waiting caller sees either outcome.
                    completer.set(null)
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
        }
    }

    /**
     * Stores the three values unchanged; nothing is checked until run casts them.
     */
    constructor(kind: Int, target: Any?, argument: Any?) {
        this.kind = kind
        this.target = target
        this.argument = argument
    }

}
