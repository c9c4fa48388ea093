/*
 * A single callable object that dispatches on kind to one of many small handlers, casting target
 * (fixed at construction) and the call's argument to the types that branch expects. Branches cover
 * mount command execution, value forwarding, usage-statistics pruning, location promises, React
 * host start-up, type-projection text, weak-reference comparisons and a two-argument function
 * call. A mismatched kind and target surfaces as a ClassCastException at the cast. The result may
 * be Unit, a Boolean, a String, null or whatever the delegated call returns, depending on the
 * branch.
 */
package app.callbacks

import android.location.Location
import app.animation.StateTracker
import app.collections.SelfCollection
import app.database.DatabaseHolder
import app.database.sqlite.DbHandle
import app.failures.ErrorCallback
import app.failures.ErrorSource
import app.host.ReactHostOwner
import app.host.state.ReactHostState
import app.location.LocationFailure
import app.logging.MountLog
import app.mounting.MountCommand
import app.mounting.logging.MountLogging
import app.preferences.StatsBundle
import app.preferences.StatsKey
import app.react.ContextInitListener
import app.reflection.ReflectedProperty
import app.reflection.ReflectionInfo
import app.reflection.ReflectionVariance
import app.requests.FetchRequest
import app.results.PendingResult
import app.runnables.HostRunnable
import app.services.ValueRelay
import app.dalderen.accountcrypto.describeFailure
import app.dalderen.media.GlimMediaV2Runtime
import app.dalderen.media.GlimMediaV2UploadTrace
import app.dalderen.media.SvoiVideoEncoder
import app.tasks.TaskResult
import app.usage.UsageCounter
import app.video.MediaHolder
import app.video.VideoHolder
import com.canhub.cropper.CropImageActivity
import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.ReactNoCrashSoftException
import com.facebook.react.bridge.ReactSoftExceptionLogger
import com.facebook.react.bridge.ReadableArrayBuilder
import com.facebook.react.bridge.RetryableMountingLayerException
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.inspector.FrameTimingSequence
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactHostInspectorTarget
import com.google.android.gms.location.LocationSettingsResponse
import expo.modules.kotlin.Promise
import expo.modules.location.LocationModule
import expo.modules.location.records.LocationResponse
import expo.modules.video.FullscreenPlayerActivity
import expo.modules.video.VideoView
import java.io.File
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.v_2
import kotlin.reflect.KFunction

class FunctionAdapter(
    val kind: Int,
    val target: Any?,
) : (Any?) -> Any? {

    /**
     * Builds a kind-16 adapter around the callback; source is not stored.
     */
    constructor(callback: ErrorCallback, source: ErrorSource) : this(16, callback)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        val target = this.target
        // Each branch reads target and value only through its own casts, so the kind chosen at
        // construction fixes the types both must have.
        return when (kind) {
            0 -> {
                val dispatcher = target as ViewCommandDispatcher
                val command = value as MountCommand
                if (MountLogging.isEnabled()) {
                    MountLog.debug(command, "dispatchMountItems: Executing viewCommandMountItem")
                }
                // A RetryableMountingLayerException is retried once. The first failure bumps
                // retries from 0 to 1 and requeues the command through retryCommand, and a later
                // failure of the same command is only logged as a soft exception. Any other
                // Throwable is logged and swallowed, so this branch always returns Unit.
                try {
                    dispatcher.executeCommand(command)
                } catch (e: RetryableMountingLayerException) {
                    if (command.retries == 0) {
                        command.retries++
                        dispatcher.retryCommand(command)
                    } else {
                        ReactSoftExceptionLogger.logSoftException(
                            "MountItemDispatcher",
                            ReactNoCrashSoftException("Caught exception executing ViewCommand: $command", e)
                        )
                    }
                } catch (e: Throwable) {
                    ReactSoftExceptionLogger.logSoftException(
                        "MountItemDispatcher",
                        RuntimeException("Caught exception executing ViewCommand: $command", e)
                    )
                }
                Unit
            }
            1 -> {
                val relay = target as ValueRelay
                relay.emit(value)
                Unit
            }
            2 -> {
                val holder = target as DatabaseHolder
                holder.database = value as DbHandle
                Unit
            }
            3 -> {
                val expected = target as ReflectedProperty
                val property = value as ReflectedProperty
                // Returns a Boolean from equals between the argument and the stored property.
                property == expected
            }
            4 -> {
                val owner = target as ReactHostOwner
                // Never returns normally: a null value calls getReactHost and then throws
                // NullPointerException, and any other value throws ClassCastException.
                if (value == null) {
                    owner.getReactHost()
                    throw NullPointerException()
                }
                throw ClassCastException()
            }
            5 -> {
                val activity = target as CropImageActivity
                activity.k()
                Unit
            }
            6 -> {
                val counter = target as UsageCounter
                val preferences = value as StatsBundle
                // For each Set-valued preference, a set containing today's day key is replaced by
                // a set holding only today and counted, while any other set is removed. Non-set
                // values are left alone.
                val totalKey = UsageCounter.totalKey
                var count = 0L
                for ((key, entryValue) in preferences.asMap()) {
                    if (entryValue is Set<*>) {
                        val statsKey = key as StatsKey
                        val today = counter.dayKey(System.currentTimeMillis())
                        if (today in entryValue) {
                            preferences.put(statsKey, java.util.Set.of(today))
                            count += 1L
                            continue
                        }
                        preferences.remove(statsKey)
                    }
                }
                // The total follows the count. For example, three set entries of which two contain
                // today leave two single-day sets and a total of 2. Zero matches remove totalKey,
                // and the branch returns null.
                if (count == 0L) {
                    preferences.remove(totalKey)
                } else {
                    preferences.put(totalKey, count)
                }
                null
            }
            7 -> {
                val promise = target as Promise
                // A null location takes the LocationFailure path; otherwise the promise is
                // resolved with a LocationResponse.
                val location = value as Location?
                if (location == null) {
                    promise.g(LocationFailure(7))
                } else {
                    promise.resolve(LocationResponse(location))
                }
                Unit
            }
            8 -> LocationModule.a(target as LocationModule, value as LocationSettingsResponse)
            9 -> {
                val pending = target as PendingResult
                // The argument is ignored; pending.result is returned as it stands.
                pending.result
            }
            10 -> {
                val list = target as List<*>
                describeFailure(value as Int?, list)
            }
            11 -> GlimMediaV2Runtime.onUploadTrace(target as GlimMediaV2Runtime, value as GlimMediaV2UploadTrace)
            12 -> SvoiVideoEncoder.handleEncodingError(target as File, value as Throwable)
            13 -> SvoiVideoEncoder.handleMetadata(target as Ref.ObjectRef<*>, value as Map<*, *>)
            14 -> {
                // The argument must be a one-argument function; it is applied to the stored
                // request and its result is cast to Boolean.
                val request = target as FetchRequest
                (value as Function1<Any?, Any?>).invoke(request) as Boolean
            }
            15 -> VideoView.c(target as VideoHolder, value as WeakReference<*>)
            16 -> {
                // Completes the callback with null whatever the argument is.
                val callback = target as ErrorCallback
                callback.complete(null)
                Unit
            }
            17 -> {
                val host = target as ReactHostImpl
                val task = value as TaskResult
                // A failed task is wrapped in a kind-24 HostRunnable and passed to host.e.execute.
                // Otherwise, the task's ReactHostState supplies the context and the forceResume
                // flag.
                if (task.isFailed()) {
                    host.e.execute(HostRunnable(24, host, task))
                } else {
                    val result = checkNotNull(task.getResult()) as ReactHostState
                    val reactContext = result.context
                    val forceResume = result.forceResume
                    val lifecycle = host.o
                    val state = lifecycle.X as LifecycleState
                    val tracker = lifecycle.y as StateTracker
                    // With forceResume, a state read from lifecycle.X that is not RESUMED leads to
                    // resuming the new context and setting RESUMED. Without forceResume, the
                    // context is resumed only if the state is already RESUMED, so a fresh context
                    // catches up with a running host.
                    if (forceResume && state != LifecycleState.RESUMED) {
                        val activity = host.o()
                        if (lifecycle.X != LifecycleState.RESUMED) {
                            tracker.enterState("ReactContext.onHostResume()", null)
                            reactContext.onHostResume(activity)
                            lifecycle.X = LifecycleState.RESUMED
                        }
                    } else {
                        val activity = host.o()
                        if (lifecycle.X == LifecycleState.RESUMED) {
                            tracker.enterState("ReactContext.onHostResume()", null)
                            reactContext.onHostResume(activity)
                        }
                    }
                    // Listeners in host.r are told about the context only after resume handling,
                    // in list order.
                    host.n.enterState("getOrCreateReactInstanceTask()", "Executing ReactInstanceEventListeners")
                    for (listener in host.r as CopyOnWriteArrayList<ContextInitListener>) {
                        listener.onReactContextInitialized(reactContext)
                    }
                }
                Unit
            }
            18 -> {
                val inspectorTarget = target as ReactHostInspectorTarget
                val sequence = value as FrameTimingSequence
                inspectorTarget.recordFrameTimings(sequence)
                Unit
            }
            19 -> {
                // The cast only checks the target's type; the target itself is not used further.
                target as v_2
                val projection = value as ReflectionInfo
                val variance = projection.variance
                val type = projection.type
                // A null variance renders as the star projection. Otherwise, INVARIANT gives the
                // bare type name and IN or OUT prefixes it; for example, OUT over a type printed
                // as T gives "out T".
                if (variance == null) {
                    "*"
                } else {
                    val typeName = (type as? v_2)?.f(true) ?: type.toString()
                    when (variance) {
                        ReflectionVariance.INVARIANT -> typeName
                        ReflectionVariance.IN -> "in $typeName"
                        ReflectionVariance.OUT -> "out $typeName"
                    }
                }
            }
            20 -> {
                val view = target as VideoView
                val reference = value as WeakReference<*>
                // True for any reference not pointing at this view, including a cleared one, since
                // get() then yields null.
                reference.get() != view
            }
            21 -> {
                val activity = target as FullscreenPlayerActivity
                val reference = value as WeakReference<*>
                // The same test, made against the activity.
                reference.get() != activity
            }
            22 -> NativeAnimatedModule.d(target as HashSet<*>, value as ReadableArrayBuilder)
            23 -> {
                val holder = target as MediaHolder
                val reference = value as WeakReference<*>
                // The opposite sense: true only while the reference still points at this holder.
                reference.get() == holder
            }
            // Element text for a collection's string form: the collection itself prints as "(this
            // Collection)" so its toString does not recurse, and a null element prints "null".
            24 -> if (value === target as SelfCollection) "(this Collection)" else value.toString()
            else -> {
                // The argument must be an array of at least two elements. The first two are passed
                // to the function, the rest are ignored, and the function's result is discarded in
                // favour of Unit.
                val function = target as KFunction<*>
                val arguments = value as Array<Any?>
                val first = arguments[0]
                val second = arguments[1]
                (function as Function2<Any?, Any?, Any?>).invoke(first, second)
                Unit
            }
        }
    }
}
