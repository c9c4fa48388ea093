/*
 * Bundles many unrelated callback roles into one class. The integer kind picks which branch a
 * method takes and what type the mutable target field must hold, and most methods cast target to
 * that type on every call. Constructors set kind and target together, and the kind-only
 * constructor builds a default container through initialTarget. Callers must pair each kind with
 * the methods that fit it, since a mismatched target makes the cast throw ClassCastException. A
 * few methods hold real logic: a prioritised feature-group search, a class descriptor lookup, web
 * message decoding and view focus handling.
 */
package app.bridge2

import apiclient.ClientHandle

import boundary.BoundaryCasts

import callbacks.ResultConsumer

import camerainfo.CameraInfoSource

import cameraerrors.CameraInfoException

import checks.FeatureGroupCheck
import checks.StateChecks

import collections.ListOps
import collections.SetOps

import contactnames.NameFields

import continuations.CancellableTask

import descriptors.ClassModel

import errors.OperationException

import featurecombo.FeatureCombination

import featuregroup.FeatureGroupRequest

import features.GroupableFeature

import functions.Mapper

import futures.AsyncTransform
import futures.FutureListener
import futures.FutureUtils

import handlers.ValueHandler

import imageimport.BitmapImport

import iterables.IterableUtil

import javaclass.JavaClassHandle

import javapackage.ClassResolver
import javapackage.PackageFragment

import keyboard.ShowImeRunnable

import listeners.CancelListener
import listeners.FailureListener
import listeners.SuccessListener

import loader.AssetFetcherProvider
import loader.AssetResourceLoader
import loader.Loader
import loader.LoaderFactory
import loader.LoaderRegistry
import loader.ResourceOpeners

import location.LocationReceiver

import lookup.LookupOrigin

import media.ColorSpec
import media.FormatBuilder
import media.MimeTypeUtil

import messagehost.MessageHost

import messaging.MessageReceiver

import notifications.NotifyTarget

import origins.SourceKind

import packages.PackageProvider

import pool.PooledEntry

import preconditions.Require

import recorder.VideoRecorder

import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.LayoutManagerBase

import resolution.FeatureResolution
import resolution.SupportedResolution
import resolution.UnsupportedResolution

import app.intent.result.ActivityResult

import support.PeerCallable
import support.SizeConfig
import support.SizeFunction
import support.SizedEntry

import sync.Lockable

import util.HexUtil

import webmessage.MessagePayload

import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView

import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentManager
import androidx.media3.common.Format
import androidx.media3.transformer.ExportException

import com.facebook.imagepipeline.producers.S_2
import com.google.android.gms.location.LocationResult
import com.google.common.util.concurrent.ListenableFuture

import expo.modules.contacts.next.records.contact.CreateContactRecord
import expo.modules.contacts.next.services.ImageByteArrayConverter
import expo.modules.kotlin.Promise

import java.lang.reflect.InvocationHandler
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

/**
 * build, onSuccess and onFailure read kind to choose a branch. target is the state the holder
 * works on, and because it is a var it can be set or replaced after construction.
 */
class DispatchHolder(
    @JvmField val kind: Int,
    @JvmField var target: Any?
) : WebMessageListenerBoundaryInterface, LoaderFactory, AssetFetcherProvider, Lockable, BoundsCallback,
    AsyncTransform, NotifyTarget, ValueHandler, SizeFunction, SuccessListener,
    FailureListener, FutureListener, CancelListener, ActivityResultCallback<Any?> {

    /**
     * Leaves target null. Until target is set, only methods that test for null, such as
     * hideKeyboard and requestFocusOnView, can run without throwing.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    /**
     * Uses kind 20 with the client as target, and passes the client to Require.notNull after the
     * primary constructor has stored it.
     */
    constructor(client: ClientHandle?) : this(20, client) {
        Require.notNull(client)
    }

    /**
     * Uses kind 13 and stores the converter itself as target.
     */
    constructor(imageByteArrayConverter: ImageByteArrayConverter) : this(13, imageByteArrayConverter)

    /**
     * Uses kind 22 and stores sizeFunction as target, which sizeOf later delegates to.
     */
    constructor(config: SizeConfig, sizeFunction: SizeFunction) : this(22, sizeFunction)

    /**
     * Takes its target from initialTarget, so the default container type depends only on kind.
     */
    constructor(kind: Int) : this(kind, initialTarget(kind))

    @Synchronized
    fun recycle(entry: PooledEntry) {
        entry.key = null
        entry.value = null
        (target as ArrayDeque<PooledEntry>).offer(entry)
    }

    /**
     * Kind 1 needs an AssetManager target and passes this holder as the provider, so createFetcher
     * below supplies its fetchers. Every other kind needs a Resources target and uses the default
     * openers.
     */
    override fun build(registry: LoaderRegistry): Loader {
        return when (kind) {
            1 -> AssetResourceLoader(0, target as AssetManager, this)
            else -> AssetResourceLoader(target as Resources, ResourceOpeners.DEFAULT)
        }
    }

    /**
     * Searches subsets of list by depth-first recursion and returns the first subset that the
     * camera supports together with the required features. At each index it recurses with
     * list[index] included before trying it excluded, so earlier entries have higher priority. For
     * list [A, B] the subsets are tried in the order {A,B}, {A}, {B}, {}. A list of n features can
     * reach 2^n leaf checks.
     */
    fun resolveFeatureGroup(
        request: FeatureGroupRequest,
        list: ArrayList<*>,
        index: Int,
        selectedFeatures: List<*>
    ): FeatureResolution {
        // Leaf of the recursion: every candidate has been decided, so the chosen features plus the
        // required set are checked as one group.
        if (index >= list.size) {
            val set = SetOps.union(request.requiredFeatures as Set<*>, selectedFeatures)
            com.bumptech.glide.d_2.a(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + set + ", useCases = " + request.useCases
            )
            // Target must be the camera info source for this branch.
            val cameraInfo = target as CameraInfoSource
            val useCases = FeatureCombination(set)
            // A single unsupported feature rejects the whole set before the more costly group
            // validation runs.
            for (item in set) {
                val feature = item as GroupableFeature
                if (!feature.isSupported(cameraInfo, request)) {
                    com.bumptech.glide.d_2.a("CameraInfoInternal", "$feature is not supported.")
                    return UnsupportedResolution.INSTANCE
                }
            }
            // Only IllegalArgumentException and CameraInfoException turn into an unsupported
            // result. Any other exception from validate propagates to the caller.
            try {
                FeatureGroupCheck.validate(cameraInfo, request, useCases)
            } catch (e: IllegalArgumentException) {
                com.bumptech.glide.d_2.b(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                    e
                )
                return UnsupportedResolution.INSTANCE
            } catch (e: CameraInfoException) {
                com.bumptech.glide.d_2.b(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                    e
                )
                return UnsupportedResolution.INSTANCE
            }
            return SupportedResolution(FeatureCombination(set))
        }
        // First try with the feature at this index added, then without it.
        val newSkipList = ListOps.plus(selectedFeatures, list[index])
        val resolution = resolveFeatureGroup(request, list, index + 1, newSkipList)
        // Returning at once keeps the inclusion branch preferred. The exclusion branch runs only
        // when no subset containing this feature works.
        if (resolution is SupportedResolution) {
            return resolution
        } else {
            return resolveFeatureGroup(request, list, index + 1, selectedFeatures)
        }
    }

    /**
     * Target must be a CancellableTask, and it is cancelled with a null argument.
     */
    override fun onCanceled() {
        (target as CancellableTask).cancel(null)
    }

    /**
     * The incoming exception is dropped. The promise receives a new OperationException(0) instead.
     */
    override fun onTaskFailure(e: Exception) {
        (target as Promise).g(OperationException(0))
    }

    /**
     * The mapper runs on the caller's thread before FutureUtils.immediate is called, so an
     * exception from apply escapes this method rather than ending up inside a future.
     */
    override fun apply(obj: Any?): ListenableFuture<*> {
        return FutureUtils.immediate((target as Mapper).apply(obj))
    }

    /**
     * Kind 5 handles a decoded bitmap, kind 26 ends a recording, and every other kind forwards the
     * value to a ResultConsumer target.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            5 -> {
                val bitmap = o as Bitmap
                // Initialize the raw format to transcode the image.
                (target as BitmapImport).progress = 50
                // Describes the bitmap as raw image input. For example, a 4000x3000 bitmap gives
                // width 4000 and height 3000 with the image/raw MIME type.
                val inputFormat = Format(FormatBuilder().apply {
                    height = bitmap.height
                    width = bitmap.width
                    sampleMimeType = MimeTypeUtil.normalize("image/raw")
                    colorInfo = ColorSpec.BITMAP_DEFAULT
                })
                val format = inputFormat
                // Switch to JPEG_R when the gainmap should be kept.
                val intermediateFormat =
                    if (
                        (target as BitmapImport).retainHdr && android.os.Build.VERSION.SDK_INT >=34 && bitmap.hasGainmap()
                    ) {
                        // The copy with the jpeg_r MIME type is used only when HDR retention is
                        // requested, the device runs API 34 or newer, and the bitmap has a
                        // gainmap. The SDK test comes before hasGainmap, which exists from API 34,
                        // so short-circuiting keeps older devices from calling it.
                        Format(inputFormat
                            .a()
                            .apply { sampleMimeType = MimeTypeUtil.normalize("image/jpeg_r") })
                    } else {
                        inputFormat
                    }

                // The track is announced with the raw format, while the deferred task receives
                // intermediateFormat. A RuntimeException from either step goes to the listener
                // wrapped with code 1000.
                try {
                    (target as BitmapImport).listener.onTrackAdded(format, 2)
                    (target  as BitmapImport).executor.submit(
                        DeferredRunnable(
                            this,
                            bitmap,
                            intermediateFormat,
                            3
                        )
                    )
                } catch (e: RuntimeException) {
                    (target as BitmapImport).listener.b(ExportException.a(1000, e))
                }
                return
            }
            26 -> {
                val encodings = o as List<*>
                com.bumptech.glide.d_2.a("Recorder", "Encodings end successfully.")
                // Finalizes with the stop error code and cause already stored on the recorder, not
                // with anything taken from the encodings list.
                val recorder = target as VideoRecorder
                recorder.finalizeRecording(recorder.stopErrorCode, recorder.stopErrorCause)
                return
            }
            else -> {
                (target as ResultConsumer).invoke(o)
                return
            }
        }
    }

    /**
     * Must be called on the thread that called lock. ReentrantLock throws
     * IllegalMonitorStateException otherwise.
     */
    override fun unlock() {
        (target as ReentrantLock).unlock()
    }

    /**
     * Kind 5 reports the failure wrapped with code 2000. Every other kind assumes a VideoRecorder
     * target.
     */
    override fun onFailure(e: Throwable) {
        when (kind) {
            5 -> {
                (target as BitmapImport).listener.b(ExportException.a(2000, e))
                return
            }
            else -> {
                val recorder = target as VideoRecorder
                // Requires a recording in progress. Finalizing is only meaningful while one
                // exists.
                StateChecks.checkState("In-progress recording shouldn't be null", recorder.inProgressRecording != null)
                com.bumptech.glide.d_2.a("Recorder", "Encodings end with error: $e")

                // Passes 8 when no data was ever recorded and 6 otherwise, with e as the cause in
                // both cases.
                recorder.finalizeRecording(if ((recorder.firstRecordedData == null)) 8 else 6, e)
            }
        }
    }

    /**
     * Each call must be matched by one unlock on the same thread, because the lock is reentrant
     * and counts holds.
     */
    override fun lock() {
        (target as ReentrantLock).lock()
    }

    override fun getChildAt(index: Int): View? {
        return (target as LayoutManagerBase).getChildAt(index)
    }

    /**
     * Nested classes are found recursively: the declaring class is resolved first, and then the
     * simple name is looked up in its inner-class scope. For Outer.Inner, Outer is resolved from
     * its package and Inner is found inside it. The recursion depth equals the nesting depth.
     * Returns null when any step finds nothing or yields a non-ClassModel.
     */
    fun findClassDescriptor(javaClass: JavaClassHandle): ClassModel? {
        val fqName = javaClass.fqName()
        if (fqName != null) {
            SourceKind.values()
        }

        // Class.getDeclaringClass returns null for top-level classes, which sends them to the
        // package branch.
        val declaringClass: Class<*>? = javaClass.klass.declaringClass
        val protoKotlinPackage: JavaClassHandle? = declaringClass?.let { JavaClassHandle(it) }
        if (protoKotlinPackage != null) {
            val kotlinParent = findClassDescriptor(protoKotlinPackage)
            val kotlinPackage = kotlinParent?.innerClassesScope()
            val descriptor = kotlinPackage?.findClassifier(javaClass.name(), LookupOrigin.FROM_JAVA_LOADER)
            if (descriptor is ClassModel) {
                return descriptor
            }
        } else if (fqName != null) {
            // For a top-level class the parent of the fully qualified name is its package. Only
            // the first package fragment found is used, and an empty result ends in null.
            val kotlinPackageId = fqName.parent()
            val firstPackageFile = ListOps.firstOrNull(
                IterableUtil.toList((target as PackageProvider).packagesOf(kotlinPackageId))
            ) as PackageFragment?
            if (firstPackageFile != null) {
                val moduleData: ClassResolver = firstPackageFile.context.classResolver
                return moduleData.resolveClass(javaClass.name(), javaClass)
            }
        }

        return null
    }

    /**
     * Decodes a boundary message and forwards it to the MessageReceiver held by the MessageHost
     * target. Only string payloads reach the receiver.
     */
    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        uri: Uri,
        isMainFrame: Boolean,
        replyHandler: InvocationHandler
    ) {
        val wmbi: WebMessageBoundaryInterface = BoundaryCasts.castTo(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports: Array<InvocationHandler> = wmbi.getPorts()
        val portWrappers = arrayOfNulls<S_2>(ports.size)
        for (i: Int in ports.indices) {
            val portHandler: InvocationHandler = ports.get(i)
            val port = S_2(3)
            port.y = BoundaryCasts.castTo(WebMessagePortBoundaryInterface::class.java, portHandler) as WebMessagePortBoundaryInterface
            portWrappers[i] = port
        }
        // With typed payload support, type 0 is read as a string and type 1 as an array buffer.
        // Any other type yields null, and the message is dropped without a log. Without that
        // support, the data is always read as a string.
        val payload: MessagePayload? = if(WebViewFeatures.MESSAGE_PAYLOAD.isSupported()) {
            val messagePayloadBoundaryInterface: WebMessagePayloadBoundaryInterface = BoundaryCasts.castTo(WebMessagePayloadBoundaryInterface::class.java, wmbi.getMessagePayload()) as WebMessagePayloadBoundaryInterface
            when (messagePayloadBoundaryInterface.getType()) {
                0 -> {
                    val asString: String? = messagePayloadBoundaryInterface.getAsString()
                    MessagePayload(asString)
                }
                1 -> {
                    val asArrayBuffer: ByteArray? = messagePayloadBoundaryInterface.getAsArrayBuffer()
                    MessagePayload(asArrayBuffer)
                }
                else -> {
                    null
                }
            }
        } else {
            val data: String? = wmbi.getData()
            MessagePayload(data)
        }
        if (payload != null) {
            val replyProxy: JsReplyProxyBoundaryInterface = BoundaryCasts.castTo(JsReplyProxyBoundaryInterface::class.java, replyHandler) as JsReplyProxyBoundaryInterface
            val replyProxy2: ReplyProxy = replyProxy.getOrCreatePeer(PeerCallable(1, replyProxy)) as ReplyProxy
            val receiver = (target as MessageHost).delegate as MessageReceiver
            val type = payload.type
            // Only string payloads are passed on.
            if (type != 0) {
                // The warning names the rejected type: 1 is reported as ArrayBuffer and anything
                // else as Unknown.
                Log.w(
                    "WebMessageListener",
                    "Wrong data accessor type detected. " +
                        "String expected, but got " +
                        (if (type != 1) "Unknown" else "ArrayBuffer")
                )
                return
            }
            // Passes the text with the origin URI converted to a string.
            receiver.onMessage(payload.text, uri.toString())
        }

    }


    /**
     * Names the boundary features this listener declares.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }


    /**
     * Unwraps the entry's value and measures it with the wrapped SizeFunction, so the size
     * reflects the content rather than the entry wrapper.
     */
    override fun sizeOf(obj: Any?): Int {
        val entry = obj as SizedEntry
        val contextRef = (target as SizeFunction).sizeOf(entry.value.unwrap())
        return contextRef
    }

    /**
     * Here the argument is the receiver and target is the LocationResult, the reverse of most
     * methods.
     */
    override fun notifyListener(o: Any?) {
        (o as LocationReceiver).onLocationResult(target as LocationResult)
    }

    /**
     * build passes this holder as the provider for kind 1, so its loader can obtain fetchers from
     * here.
     */
    override fun createFetcher(manager: AssetManager, path: String):
            com.bumptech.glide.load.data.d_2 {
        return com.bumptech.glide.load.data.i(manager, path, 1)
    }

    /**
     * Adds the decoration inset and the margin to the right edge. For example, right 300, inset 4
     * and margin 8 give 312.
     */
    override fun getMarginEnd(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.right + (view.layoutParams as ItemLayoutParams).decorInsets.right + layoutParams.rightMargin
    }

    /**
     * Subtracts the decoration inset and the margin from the left edge. For example, left 20,
     * inset 4 and margin 8 give 8.
     */
    override fun getChildStart(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.left - (view.layoutParams as ItemLayoutParams).decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Paired with getParentEnd, this gives the usable horizontal span inside the layout manager's
     * padding.
     */
    override fun getParentStart(): Int {
        return (target as LayoutManagerBase).getPaddingLeft()
    }

    /**
     * For example, width 1080 with right padding 16 gives 1064.
     */
    override fun getParentEnd(): Int {
        val layoutManager = target as LayoutManagerBase
        return layoutManager.layoutWidth - layoutManager.getPaddingRight()
    }

    /**
     * Does nothing while target is null. Passing the view's window token with flags 0 hides the
     * keyboard for that window.
     */
    fun hideKeyboard() {
        val view = target as View?
        if (view != null) {
            (view.context.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun requestFocusOnView() {
        if (target == null) {
            return
        }
        val view = target as View?
        if (view != null) {
            // An edit-mode view or a text editor takes focus itself. Otherwise the view that
            // already has focus in the tree is used.
            val focusView: View? = if (view.isInEditMode || view.onCheckIsTextEditor()) {
                view.requestFocus()
                view
            } else {
                view.rootView.findFocus()
            }

            // Falls back to the root content view when nothing has focus.
            val newFocusView = focusView ?: view.rootView?.findViewById<View>(android.R.id.content)

            // The keyboard is requested only if the view's window has focus. Posting runs the
            // request after the current message, once focus has settled.
            if (newFocusView != null && newFocusView.hasWindowFocus()) {
                newFocusView.post(ShowImeRunnable(newFocusView, 0))
            }
        }

    }

    /**
     * The result is delivered to the fragment whose who string and request code were recorded in
     * the last polled entry. A missing entry or an unknown fragment logs a warning and drops the
     * result.
     */
    override fun onActivityResult(o: Any?) {
        // Smart-casts o, so any value other than an ActivityResult throws ClassCastException here.
        o as ActivityResult
        val fragmentManager = target as FragmentManager;
        val info = fragmentManager.F.pollLast() as androidx.fragment.app.K_2?;
        if (info == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this");
            return;
        }
        val who: String = info.x
        val requestCode: Int = info.y

        val fragment = fragmentManager.c.r(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who");
            return;
        }
        fragment.onActivityResult(requestCode, o.resultCode, o.data);
    }

    companion object {
        @JvmStatic
        fun convertContactRecord(record: CreateContactRecord): NameFields {
            // NameFields is built positionally, so this argument order must match its constructor.
            return NameFields(
                record.givenName,
                record.middleName,
                record.familyName,
                record.prefix,
                record.suffix,
                record.phoneticGivenName,
                record.phoneticMiddleName,
                record.phoneticFamilyName
            )
        }

        /**
         * Supplies the default target for the kind-only constructor: 14 gets an ArrayList, 18 a
         * CopyOnWriteArrayList, 21 an AtomicInteger at 0, 25 a HashSet, and 28 a Handler on the
         * main looper. Every other kind gets the ArrayDeque that recycle expects.
         */
        private fun initialTarget(kind: Int): Any {
            return when (kind) {
                14 -> ArrayList<Any?>()
                18 -> CopyOnWriteArrayList<Any?>()
                21 -> AtomicInteger(0)
                25 -> {
                    val set = HashSet<Any?>()
                    set
                }
                28 -> Handler(Looper.getMainLooper())
                else -> {
                    val hexDigits = HexUtil.HEX_DIGITS
                    // Capacity 0 is only a starting size, and the deque grows as entries are
                    // offered.
                    ArrayDeque<Any?>(0)
                }
            }
        }
    }



}
