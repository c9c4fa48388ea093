/*
 * Packs many unrelated zero-argument callbacks behind one Function0: the integer kind picks a
 * branch of invoke, and the single captured target is cast to whatever type that branch expects.
 * Callers build an instance with a kind and a target, then call invoke with no arguments. No state
 * is kept beyond these two fields, and instances share none. The branches build module event
 * emitters, record field maps and shared-ref inner types. They also set up database helpers,
 * enqueue and reschedule background work, clean up video players and create module JavaScript
 * objects, and several only forward the target to a static helper.
 */
package dispatch

import android.app.job.JobScheduler
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Trace
import app.dalderen.accountcrypto.GlimShareActivity
import app.dalderen.accountcrypto.SvoiAccountCryptoModule
import app.dalderen.messenger.MainApplication
import app.dalderen.securemessaging.GlimSecureShareGateway
import bridge.HostDelegate
import bridge.HostDelegateWrapper
import callbacks.RunnableDispatcher
import app.media.codec.MediaCodecWrapper
import com.facebook.react.bridge.ReactContext
import compat.Resolver
import converters.GalleryClickListener
import converters.TypeConverterEntry
import db.DatabaseConfig
import db.LogTagHelper
import db.SQLiteHelper
import enqueue.ContinuationEnqueuer
import enqueue.EnqueuePreparation
import errors.UnavailableServiceException
import events.EventEmitterBinding
import expo.modules.clipboard.ClipboardModule
import expo.modules.keepawake.KeepAwakeModule
import expo.modules.kotlin.ExpoBridgeModule
import expo.modules.kotlin.jni.JavaScriptModuleObject
import expo.modules.kotlin.jni.decorators.JSDecoratorsBridgingObject
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Required
import expo.modules.kotlin.sharedobjects.SharedRef
import expo.modules.location.LocationModule
import expo.modules.location.taskConsumers.LocationTaskConsumer
import expo.modules.video.FullscreenPlayerActivity
import expo.modules.video.player.VideoPlayer
import fullscreen.FullscreenController
import handlers.ElapsedClock
import handlers.PlayerCoroutine
import handlers.PlayerHandle
import handlers.PlayerReference
import holders.RegisteredModule
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import jobs.JobSchedulerManager
import jobs.NamespacedJobScheduler
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.launch
import legacy.LegacyEventEmitter
import okhttp3.Call
import playback.PlayerEvent
import records.ClassConverterSpec
import records.FieldDescriptor
import scheduling.WorkChain
import scheduling.WorkManagerCore
import scheduling.WorkScheduling
import sharedref.SharedRefSpec
import text.TextUtil
import ui.ActivityHolder
import util.FlowReader
import util.PropertyCollector
import video.VideoPlayerRegistry

/**
 * Merged no-argument callbacks: [kind] selects the body to run and [target] is the value it captured.
 */
class ModuleDispatchFunction(@JvmField val kind: Int, @JvmField val target: Any?) : Function0<Any?> {

    /**
     * Dispatches on kind. A target whose runtime type does not match its branch fails with
     * ClassCastException, and any kind outside 0..28 falls to the last branch, which casts the
     * target to an array.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        val target = this.target
        return when (kind) {
            // Builds an event emitter for the captured module. A failed or null emitter service
            // lookup returns null rather than throwing, but a module missing from the registry
            // throws.
            0 -> {
                val module = target as Module
                val appContext = module.appContext
                val registry = appContext.i
                // Any exception from the lookup is swallowed, so a missing service means no
                // emitter instead of a crash.
                val service = try {
                    appContext.a.a.get(LegacyEventEmitter::class.java)
                } catch (e: Exception) {
                    null
                }
                val eventEmitter = service as LegacyEventEmitter?
                if (eventEmitter == null) {
                    return null
                }
                val modules = registry.y
                // Matches by reference identity, so an equal but distinct module instance is not
                // found; if the same instance appears twice, the first in iteration order wins.
                val holder = modules.values.firstOrNull { (it as RegisteredModule).module === module } as? RegisteredModule
                if (holder == null) {
                    throw IllegalArgumentException(
                        "Cannot create an event emitter for module " + module.javaClass +
                            " that isn't present in the module registry. Available modules: [" +
                            modules.keys.joinToString(", ") + "]."
                    )
                }
                EventEmitterBinding(holder, eventEmitter, appContext.b.a)
            }
            // Turns the captured pair array into a map; with duplicate keys the later pair wins,
            // and an empty array yields an empty map.
            1 -> (target as Array<Pair<Any?, Any?>>).toMap()
            // Builds the record field map. Only properties annotated with Field are kept, each
            // keyed by the property and mapped to a descriptor holding its converter, the
            // annotation and whether Required is present.
            2 -> {
                val spec = target as ClassConverterSpec
                val properties = PropertyCollector.collect((spec.type as KType).classifier as KClass<*>)
                val fields = ArrayList<Pair<Any?, FieldDescriptor>>()
                for (property in properties) {
                    val field = property.annotations.firstOrNull { it is Field } as Field?
                    val pair = if (field != null) {
                        // The converter is chosen from the property's declared return type.
                        val converter = (spec.converters as GalleryClickListener).a(property.returnType)
                        val required = (property.annotations.firstOrNull { it is Required } as Required?) != null
                        Pair<Any?, FieldDescriptor>(property, FieldDescriptor(converter, field, required))
                    } else {
                        null
                    }
                    if (pair != null) {
                        fields.add(pair)
                    }
                }
                // Properties without Field never reach the list, so they are absent from the map
                // rather than mapped to null.
                fields.toMap()
            }
            3 -> (target as MediaCodecWrapper).openDatabase(":memory:")
            // Finds the type argument given to SharedRef by following first supertypes. Example:
            // for MyRef : SharedRef<Player>, the first pass moves from MyRef to SharedRef<Player>,
            // and the second reads Player. The result is null when the chain ends without reaching
            // SharedRef.
            4 -> {
                val spec = target as SharedRefSpec
                var fieldType: KType? = spec.type
                var currentClass = spec.type.classifier as? KClass<*>
                var innerType: KType? = null
                // Walk up the first supertypes until SharedRef is reached, then read its type argument.
                while (currentClass != null) {
                    if (currentClass != SharedRef::class) {
                        // Only the first-listed supertype is followed, so SharedRef must be
                        // reachable through the first supertype at every level.
                        fieldType = currentClass.supertypes.firstOrNull()
                        currentClass = fieldType?.classifier as? KClass<*>
                        continue
                    }
                    val projection = fieldType?.arguments?.firstOrNull()
                    // A star projection returns null without throwing; a non-star projection
                    // without a type throws.
                    if (projection != KTypeProjection.STAR) {
                        innerType = projection?.type
                        if (innerType == null) {
                            throw IllegalArgumentException(
                                "The " + spec.lazyType.value + " type should contain the type of the inner ref"
                            )
                        }
                    }
                    break
                }
                innerType
            }
            // Uses the entry's own provider when it is set, and falls back to the shared instance
            // when the provider is null or returns null.
            5 -> {
                val entry = target as TypeConverterEntry
                val provider = entry.provider
                val type = entry.type
                provider?.a(type) ?: GalleryClickListener.instance.a(type)
            }
            // Creates the database helper. With a name and the no-backup flag set, the file lives
            // under noBackupFilesDir as an absolute path; otherwise config.name is passed
            // unchanged, even when null.
            6 -> {
                val config = target as DatabaseConfig
                val name = config.name
                val helper = if (name != null && config.useNoBackupDirectory) {
                    val file = File(config.context.noBackupFilesDir, name)
                    SQLiteHelper(config.context, file.absolutePath, RunnableDispatcher(20), config.callback, config.allowDataLoss)
                } else {
                    SQLiteHelper(config.context, config.name, RunnableDispatcher(20), config.callback, config.allowDataLoss)
                }
                // Write-ahead logging is set from the config after construction, on both paths.
                helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled)
                helper
            }
            7 -> LocationModule.b(target as LocationModule)
            // Returns the captured value unchanged, acting as a constant supplier.
            8 -> target
            // Flushes buffered bytes to the underlying stream and returns Unit.
            9 -> {
                (target as BufferedOutputStream).flush()
                Unit
            }
            // Kinds 10 through 15 only hand the target to a static helper and return whatever it
            // returns.
            10 -> ClipboardModule.a(target as ClipboardModule)
            11 -> GlimShareActivity.runForCall(target as Call)
            12 -> GlimShareActivity.runForConnection(target as HttpURLConnection)
            13 -> GlimShareActivity.runForGateway(target as GlimSecureShareGateway)
            14 -> SvoiAccountCryptoModule.runForModule(target as SvoiAccountCryptoModule)
            15 -> LocationTaskConsumer.c(target as Context)
            // Enqueues a work continuation. It first rejects cycles between the continuation's ids
            // and its prerequisites, then prepares and processes it, and finally schedules only
            // when processing returns true.
            16 -> {
                val continuation = target as WorkChain
                val tag = ContinuationEnqueuer.TAG
                val workManagerImpl = continuation.manager
                val workDatabase = workManagerImpl.database
                val ids = HashSet<String>()
                ids.addAll(continuation.ids)
                val prerequisiteIds = WorkChain.prerequisiteIdsOf(continuation)
                // The continuation has a cycle when one of its own ids is also one of its prerequisites.
                var hasCycle = false
                // Example: ids {a, b} with prerequisites {c, a} stop at a and set hasCycle.
                for (id in ids) {
                    if (prerequisiteIds.contains(id)) {
                        hasCycle = true
                        break
                    }
                }
                if (!hasCycle) {
                    ids.removeAll(continuation.ids)
                }
                if (hasCycle) {
                    throw IllegalStateException("WorkContinuation has cycles ($continuation)")
                }
                val configuration = workManagerImpl.configuration
                // Preparation and processing run after b(). o() is reached only when both succeed,
                // and l() runs on every path through finally.
                workDatabase.b()
                val needsScheduling = try {
                    EnqueuePreparation.prepare(workDatabase, configuration, continuation)
                    val result = ContinuationEnqueuer.processContinuation(continuation)
                    workDatabase.o()
                    result
                } finally {
                    workDatabase.l()
                }
                // Scheduling lies outside the try, so an exception from preparation or processing
                // skips it.
                if (needsScheduling) {
                    WorkScheduling.schedule(configuration, workDatabase, workManagerImpl.schedulers)
                }
                Unit
            }
            // Resets job scheduling for all work. On API 34 and above, the namespaced scheduler's
            // jobs are cancelled first. Then each pending job from the system JobScheduler is
            // cancelled by id, FlowReader runs against the work database, and all work is
            // scheduled again.
            17 -> {
                val workManagerImpl = target as WorkManagerCore
                val workDatabase = workManagerImpl.database
                val context = workManagerImpl.context
                val tag = JobSchedulerManager.TAG
                if (Build.VERSION.SDK_INT >= 34) {
                    NamespacedJobScheduler.forContext(context).cancelAll()
                }
                // The service may be null; it is passed to pendingJobs and cancelJob unchanged.
                val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler?
                val pendingJobs = JobSchedulerManager.pendingJobs(context, jobScheduler)
                // A null or empty job list skips cancellation.
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    for (info in pendingJobs) {
                        JobSchedulerManager.cancelJob(jobScheduler, info.id)
                    }
                }
                (FlowReader.perform(workDatabase.v().a, false, true, ElapsedClock(10)) as Number).toInt()
                WorkScheduling.schedule(workManagerImpl.configuration, workDatabase, workManagerImpl.schedulers)
                Unit
            }
            18 -> ((target as com.google.firebase.messaging.s_2).x as Resolver).resolve(34)
            // Runs the captured function, drops its result and returns Unit.
            19 -> {
                (target as Function0<*>).invoke()
                Unit
            }
            // Releases a player reference. If a handle is still present, it launches a player
            // coroutine through u0()?.h, and nothing is launched when u0() returns null.
            20 -> {
                val reference = target as PlayerReference
                val handle = reference.playerRef.get() as PlayerHandle?
                if (handle != null) {
                    val videoPlayer = handle as VideoPlayer
                    videoPlayer.u0()?.h?.launch(block = PlayerCoroutine(videoPlayer, null, 13))
                }
                // Release runs whether or not a handle was found.
                reference.release()
                Unit
            }
            // Returns the system audio manager from the current React context.
            21 -> {
                val reactContext: ReactContext? = (target as VideoPlayerRegistry).appContext.b.f()
                val systemService = reactContext?.getSystemService("audio")
                val audioManager = systemService as? AudioManager
                // A missing context or a non-AudioManager service throws here, so callers never
                // receive null.
                if (audioManager == null) {
                    throw UnavailableServiceException(1)
                }
                audioManager
            }
            22 -> {
                val videoPlayer = target as VideoPlayer
                val delegatedProperties = VideoPlayer.V0
                // Passes a fresh PlayerEvent to the player through I0 and returns Unit.
                videoPlayer.I0(PlayerEvent())
                Unit
            }
            23 -> MainApplication.reactHostOf(target as MainApplication)
            // Builds the fullscreen controller; the cast throws unless the holder's activity is a
            // FullscreenPlayerActivity.
            24 -> {
                val holder = target as ActivityHolder
                val activity = holder.activity as FullscreenPlayerActivity
                FullscreenController(holder, activity)
            }
            25 -> HostDelegateWrapper(target as HostDelegate)
            26 -> KeepAwakeModule.a(target as KeepAwakeModule)
            27 -> ExpoBridgeModule.a(target as ExpoBridgeModule)
            // Creates the JavaScript object for a registered module.
            28 -> {
                val holder = target as RegisteredModule
                // The flag is set before any work, so it stays true even if creation throws.
                holder.jsObjectInitialized = true
                val module = holder.module
                // The section is named after the module plus .jsObject and is closed in finally on
                // every path.
                LogTagHelper.beginSection("[ExpoModulesCore] ", TextUtil.concat(holder.moduleName(), ".jsObject"))
                try {
                    val appContext = module.appContext
                    val runtime = module.runtime
                    // The same value from runtime.c() goes to both the decorators object and the
                    // module object.
                    val deallocator = runtime.c()
                    val decorators = JSDecoratorsBridgingObject(deallocator)
                    // Decorators are filled before the module object exists, then applied to it by
                    // decorate.
                    RegisteredModule.attachDecorators(holder, decorators, appContext, runtime)
                    val name = holder.moduleName()
                    val moduleObject = JavaScriptModuleObject(deallocator, name)
                    moduleObject.decorate(decorators)
                    moduleObject
                } finally {
                    Trace.endSection()
                }
            }
            else -> kotlin.jvm.internal.j_2.i(target as Array<Any?>)
        }
    }
}
