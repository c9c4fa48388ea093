/*
 * A single class takes on many unrelated roles, and which role an instance plays is set by the
 * constructor that built it. Each constructor stores a numeric kind and fills two untyped slots,
 * owner and extra, with the objects that role needs. Every method casts those slots to the types
 * it expects, so a method only works on an instance built by the matching constructor. Otherwise
 * the cast throws ClassCastException. The roles include a MediaCodec adapter and its factory, a
 * one-entry bitmap cache, a stream-key filter around playlist parsers, a database driver wrapper
 * that serialises opening, contact query builders, a camera use case registry, view record
 * bookkeeping, an int position table, media session setup, DRM provisioning coordination and
 * capture result callbacks. Only accept, onSuccess and onFailure branch on kind. Every other
 * method relies only on the slot types.
 */
package app.media.codec

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.os.Trace
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.util.Pair
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import androidx.collection.SimpleArrayMap
import anim.HolderBounds
import bitmapdecode.AnimatedResource
import bitmapdecode.BitmapFileEncoder
import bitmapdecode.BufferedImageStream
import bitmapdecode.DecodeListener
import bitmapdecode.PooledBitmap
import camera.CaptureConfigItem
import camera.ImageReadyListener
import camera.ImageReaderSource
import camera.SessionConfigCollector
import camera.SessionSpec
import camera.StreamSpec
import camera.TagSet
import camera.UseCaseSpec
import camera.UseCaseState
import capture.CaptureError
import capture.CaptureJob
import capture.CapturePipeline
import capture.CaptureTask
import capture.RequestState
import cloudmessaging.MessagingRequest
import codec.AsyncCodecAdapter
import codec.BufferEnqueuer
import codec.CodecAdapter
import codec.CodecAdapterFactory
import codec.CodecCallback
import codec.CodecInfo
import codec.FrameRenderedBridge
import codec.ThreadSupplier
import com.google.android.gms.location.LocationRequest
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import common.Checks
import common.ImageBitmapLoader
import common.TextUtil
import concurrent.ListeningTaskExecutor
import concurrent.PayloadRunnable
import config.AdapterConfiguration
import contactquery.ContactKey
import contacts.ContactColumnField
import contacts.MimeTypeField
import controller.ControllerHolder
import crypto.SampleCryptoInfo
import datasource.LoaderInputStream
import datasource.UriBitmapLoader
import dblock.DatabaseLock
import decoder.SizedHeaderListener
import delivery.DeliveryConfig
import delivery.DeliveryOptions
import engine.HeldResource
import features.ApiFeature
import fontcallback.FontCallback
import fonts.CallbackExecutor
import fonts.FailureRunnable
import fonts.FontResult
import futures.ResultCallback
import gmsapi.ClientCall
import hls.MultivariantInfo
import hls.PlaylistParserFactory
import hls.PlaylistSnapshot
import ids.TaskIds
import imageinfo.ImageInfoWrapper
import imaging.CameraImage
import imaging.CaptureException
import imaging.WrappedImage
import jobs.LoaderCallable
import listeners.ListenerAdapter
import loading.ManifestParser
import messaging.MessagingCallback
import messaging.MessagingClient
import messaging.MessagingServiceClient
import messaging.MessagingServiceProxy
import metadata.CaptureImageInfo
import offline.StreamFilterableManifest
import playback.CallbackHandler
import playback.KeySession
import playback.RequestTask
import playback.SharedHolder
import playersession.PlayerSessionBase
import playersession.PlayerSessionCallback
import playersession.PlayerSessionConfig
import playersession.PlayerSessionFactory
import playersession.PlayerSessionImpl
import playersession.PlayerSessionOwner
import pool.BitmapStore
import resource.EncoderContract
import resource.LoadOptions
import room.ConnectionManager
import room.JournalMode
import room.RoomConfig
import services.LocationClient
import services.LocationRequestInfo
import services.LocationService
import services.LocationUpdate
import services.ParcelWriter
import services.ReceiverInfo
import services.ResultBinder
import services.StatusCallback
import sparse.LongSparseList
import sparse.SparseMarkers
import sqlite.DatabaseConnection
import sqlite.DatabaseDriver
import sqlutil.SqlExec
import streams.ErrorTrackingStream
import support.BoundCallback
import support.BoundFlags
import support.ItemViewHolder
import support.OpenCallback
import support.PositionedItem
import support.ViewInfoRecord
import tasks.TaskSource
import threading.MainThreadCheck
import video.RenderedFrameListener
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Executor

class MediaCodecWrapper : PlaylistParserFactory, ImageBitmapLoader, EncoderContract, DecodeListener, ResultCallback,
    ImageReaderSource, CodecAdapter, CodecAdapterFactory, PlayerSessionFactory, ManifestParser, ClientCall,
    DatabaseDriver {
    /**
     * Set once per instance. In this class it is only read by accept, where 22 selects the
     * messaging path and any other value the location path, and by onSuccess and onFailure, which
     * treat 9 differently from all other values.
     */
    @JvmField val kind: Int
    /**
     * The secondary slot, whose type depends on the constructor. Several methods replace it or set
     * it to null while running: wrapImage, decodeBitmap, loadBitmap, onProvisionError,
     * provisionRequired and clearIntArray.
     */
    @JvmField var extra: Any? = null
    /**
     * The primary slot, usually the delegate that forwarding methods cast and call, such as the
     * MediaCodec, the bitmap loader or the wrapped driver.
     */
    @JvmField var owner: Any? = null

    /**
     * Generic two-slot form with extra left null. Roles that later fill extra lazily, such as the
     * bitmap caches, start from this state.
     */
    constructor(allCorrectCount: Int, owner: Any?) {
        this.kind = allCorrectCount
        this.owner = owner
        this.extra = null
    }

    constructor(allCorrectCount: Int, owner: Any?, extra: Any?) {
        this.kind = allCorrectCount
        this.owner = owner
        this.extra = extra
    }

    /**
     * The event object goes into extra and owner into owner. The boolean is not stored.
     */
    constructor(allCorrectCount: Int, event: Any?, owner: Any?, flag: Boolean) {
        this.kind = allCorrectCount
        this.extra = event
        this.owner = owner
    }

    /**
     * Splits one mixed collection into two lists by runtime type and keeps the order of the input.
     * MimeTypeField items go to owner and feed the data projection, selection and arguments.
     * ContactColumnField items go to extra and feed the contact projection. Elements of neither
     * type are dropped.
     */
    constructor(contacts: Collection<*>) {
        this.kind = 19
        val dataItems = ArrayList<Any?>()
        val it = contacts.iterator()
        while (it.hasNext()) {
            val element = it.next()
            if (element is MimeTypeField) {
                dataItems.add(element)
            }
        }
        this.owner = dataItems
        val mimeItems = ArrayList<Any?>()
        val it2 = contacts.iterator()
        while (it2.hasNext()) {
            val element = it2.next()
            if (element is ContactColumnField) {
                mimeItems.add(element)
            }
        }
        this.extra = mimeItems
    }

    /**
     * Use case registry keyed by use case id. The LinkedHashMap keeps insertion order, so every
     * query below walks use cases in the order they were added. The tag is only used in log text.
     */
    constructor(tag: String?) {
        this.kind = 17
        this.extra = LinkedHashMap<String, UseCaseState>()
        this.owner = tag
    }

    /**
     * The connection manager is kept in extra and the wrapped driver in owner. The open method
     * delegates the actual connect to the wrapped driver.
     */
    constructor(eventHost: ConnectionManager?, database: DatabaseDriver) {
        this.kind = 28
        this.extra = eventHost
        this.owner = database
    }

    /**
     * Wraps a codec and, on API 35 and above, registers it with the shared loudness holder.
     * release removes it again.
     */
    constructor(codec: MediaCodec, k: SharedHolder?) {
        this.kind = 13
        this.owner = codec
        this.extra = k
        if (Build.VERSION.SDK_INT >= 35 && k != null) {
            val codecController = k.handle as LoudnessCodecController?
            if (codecController == null || codecController.addMediaCodec(codec)) {
                // The codec joins the holder's set when there is no loudness controller or when
                // the controller accepts it. checkState fails if the set already held this codec,
                // so the same codec must not be wrapped twice against one holder.
                val addSuccess = (k.data as HashSet<Any?>).add(codec)
                Checks.checkState(addSuccess)
            }
        }
    }

    /**
     * The BoundFlags object is scratch space shared by findViewWithinBounds and
     * isViewWithinBoundFlags. Each call overwrites its bounds and flags, so the two must not run
     * at the same time on one instance.
     */
    constructor(info: BoundCallback?) {
        this.kind = 25
        this.owner = info
        val flags = BoundFlags()
        flags.flags = 0
        this.extra = flags
    }

    /**
     * Builds parallel arrays: colors from list into owner, positions from factory into extra. The
     * length comes from list, so factory must be at least as long. Elements must be Int and Float,
     * or the casts throw.
     */
    constructor(list: ArrayList<*>, factory: ArrayList<*>) {
        this.kind = 1
        val size = list.size
        this.owner = IntArray(size)
        this.extra = FloatArray(size)
        var i = 0
        while (i < size) {
            (this.owner as IntArray)[i] = list.get(i) as Int
            (this.extra as FloatArray)[i] = factory.get(i) as Float
            i++
        }
    }

    /**
     * Two stops placed at 0 and 1.
     */
    constructor(startColor: Int, endColor: Int) {
        this.kind = 1
        this.owner = intArrayOf(startColor, endColor)
        this.extra = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three stops, with the center color at 0.5.
     */
    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        this.kind = 1
        this.owner = intArrayOf(startColor, centerColor, endColor)
        this.extra = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Sets up a media session. The session implementation goes into owner and a controller holder
     * into extra. When no receiver is given, it looks for one in this package that handles
     * MEDIA_BUTTON and uses it only if it is unique.
     */
    constructor(context: Context, sessionTag: String?, receiverName: ComponentName?, mediaButtonIntent: PendingIntent?, extras: Bundle?) {
        this.kind = 0
        var receiver = receiverName
        var pendingIntent = mediaButtonIntent
        // A null or empty tag is rejected before anything is created.
        if (TextUtils.isEmpty(sessionTag)) {
            throw IllegalArgumentException("tag must not be null or empty")
        }
        if (receiver == null) {
            val queryIntent = Intent("android.intent.action.MEDIA_BUTTON")
            queryIntent.setPackage(context.packageName)
            val receivers = context.packageManager.queryBroadcastReceivers(queryIntent, 0)
            // Only a single match is used. Zero matches, or more than one with a warning, both
            // leave the receiver null, and the info message below is then logged.
            if (receivers.size == 1) {
                val activityInfo = receivers.get(0).activityInfo
                val packageName = activityInfo.packageName
                val className = activityInfo.name
                receiver = ComponentName(packageName, className)
            } else {
                if (receivers.size > 1) {
                    Log.w(
                        "MediaButtonReceiver",
                        "More than one BroadcastReceiver that handles android.intent.action.MEDIA_BUTTON was found, returning null."
                    )
                }
                receiver = null
            }
            if (receiver == null) {
                Log.i(
                    "MediaSessionCompat",
                    "Couldn't find a unique registered media button receiver in the given context."
                )
            }
        }
        // A broadcast PendingIntent is built only when a receiver is known and the caller gave
        // none. The flag argument depends on the SDK level. A null intent is passed on as it is
        // when there is no receiver.
        if (receiver != null && pendingIntent == null) {
            val buttonIntent = Intent("android.intent.action.MEDIA_BUTTON")
            buttonIntent.component = receiver
            pendingIntent = PendingIntent.getBroadcast(
                context, 0, buttonIntent, if (Build.VERSION.SDK_INT >= 31) 33554432 else 0
            )
        }
        // API 29 and above get the modern implementation, older levels the legacy one.
        if (Build.VERSION.SDK_INT >= 29) {
            this.owner = ModernSessionImpl(context, extras, sessionTag)
        } else {
            this.owner = LegacySessionImpl(context, extras, sessionTag)
        }
        // Callbacks run on the calling thread's looper. If that thread has no looper, the main
        // looper is used instead.
        val looper = Looper.myLooper()
        val callbackLooper = if (looper == null) Looper.getMainLooper() else looper
        val handler = Handler(callbackLooper)
        // This must run after owner is assigned, because setMediaButtonCallback reads owner.
        setMediaButtonCallback(DefaultSessionCallback(), handler)
        (this.owner as LegacySessionImpl).session.setMediaButtonReceiver(pendingIntent)
        val token = (this.owner as LegacySessionImpl).token
        val holder = ControllerHolder()
        Collections.synchronizedSet(HashSet<Any?>())
        // The controller type follows the same API 29 split as the session, built from that
        // session's token.
        if (Build.VERSION.SDK_INT >= 29) {
            holder.impl = ModernController(context, token)
        } else {
            holder.impl = LegacyController(context, token)
        }
        this.extra = holder
    }

    /**
     * The int values 23, 24 and 26 get their own slot setup. Any other value gets a HashSet in
     * owner, the form used by provisionRequired and onProvisionError.
     */
    constructor(allCorrectCount: Int) {
        this.kind = allCorrectCount
        when (allCorrectCount) {
            // Two sparse int arrays. invalidateSpanIndexCache clears only the one in owner.
            23 -> {
                this.owner = SparseIntArray()
                this.extra = SparseIntArray()
            }
            // Both slots stay null.
            24 -> {
            }
            // Holder-to-record map plus a long-keyed list, used by the view record methods below.
            26 -> {
                this.owner = SimpleArrayMap<ItemViewHolder?, ViewInfoRecord?>(0)
                this.extra = LongSparseList()
            }
            else -> this.owner = HashSet<Any?>()
        }
    }

    override fun getMaxImages(): Int {
        return (owner as com.bumptech.glide.manager.p_2).A()
    }

    /**
     * Returns a new kind-20 wrapper around the delegate's parser that shares this instance's
     * stream key list. Any manifest it parses gets the same filtering as parse applies.
     */
    override fun createParserFor(multivariant: MultivariantInfo, previous: PlaylistSnapshot?): ManifestParser {
        return MediaCodecWrapper(
            20,
            (owner as PlaylistParserFactory).createParserFor(multivariant, previous),
            extra as List<*>?
        )
    }

    /**
     * The listener is wrapped in a bridge that also carries this adapter, then registered with the
     * codec on the given handler.
     */
    override fun setOnFrameRenderedListener(diskCache: RenderedFrameListener, options: Handler) {
        (owner as MediaCodec).setOnFrameRenderedListener(
            FrameRenderedBridge(this, diskCache, 1), options
        )
    }

    override fun acquireLatestImage(): CameraImage? {
        return wrapImage((owner as com.bumptech.glide.manager.p_2).D())
    }

    /**
     * Parses through the delegate and then narrows the manifest to the stored stream keys. A null
     * or empty key list returns the manifest unfiltered.
     */
    @Throws(IOException::class)
    override fun parse(context: Uri, imageLoader: LoaderInputStream): Any? {
        val mediaSessionImpl = (owner as ManifestParser).parse(context, imageLoader) as StreamFilterableManifest
        val streamKeys = extra as List<*>?
        return if (streamKeys != null && !streamKeys.isEmpty()) {
            mediaSessionImpl.copyWithKeys(streamKeys) as StreamFilterableManifest
        } else {
            mediaSessionImpl
        }
    }

    /**
     * Looks up the record for the holder or takes one from the pool, stores the post-layout bounds
     * and sets bit 8. removeTransition reads bit 8 as the post flag.
     */
    fun addToPostLayout(c1: ItemViewHolder?, c2: HolderBounds?) {
        val transitions = this.owner as SimpleArrayMap<ItemViewHolder?, ViewInfoRecord?>
        var entity = transitions.get(c1)
        if (entity == null) {
            entity = ViewInfoRecord.obtain()
            transitions.put(c1, entity)
        }
        entity.postInfo = c2
        entity.flags = entity.flags or 8
    }

    /**
     * Collects the projected columns of every ContactColumnField item and appends "_id". Kotlin
     * set plus list keeps first-seen order and drops duplicates. For example, ["name", "_id"] and
     * ["photo"] give ["name", "_id", "photo"].
     */
    fun buildContactProjection(): Array<String> {
        val contactIds = listOf("_id")
        val mimeTypes = this.extra as ArrayList<ContactColumnField>
        val ids = ArrayList<String>()
        for (item in mimeTypes) {
            ids.addAll(item.projection().asList())
        }
        return (ids.toSet() + contactIds).toTypedArray()
    }

    /**
     * Same merge over the MimeTypeField items, with contact_id, _id and mimetype added after their
     * own columns when not already present.
     */
    fun buildDataProjection(): Array<String> {
        val extraColumns = listOf("contact_id", "_id", "mimetype")
        val items = this.owner as ArrayList<MimeTypeField>
        val extraIds = ArrayList<String>()
        for (item in items) {
            extraIds.addAll(item.projection().asList())
        }
        return (extraIds.toSet() + extraColumns).toTypedArray()
    }

    /**
     * Builds a WHERE clause of placeholders only. buildSelectionArgs must be called with the same
     * list so the values line up. Each clause is wrapped in parentheses and joined with AND. With
     * two distinct mime types and two keys the result is "(mimetype IN (?, ?)) AND (contact_id IN
     * (?, ?))". It is null when there are no mime types and the list is null.
     */
    fun buildContactSelection(selectedResults: List<ContactKey>?): String? {
        val whereClauses = ArrayList<String>()
        val items = this.owner as ArrayList<MimeTypeField>
        val distinctIds = items.map { it.mimeType() }.toSet()
        if (!distinctIds.isEmpty()) {
            // One placeholder per mime type; the values come from buildSelectionArgs
            val classFilter = "mimetype IN (" + distinctIds.joinToString(", ") { "?" } + ")"
            whereClauses.add(classFilter)
        }
        // A null list adds no contact filter.
        if (selectedResults != null) {
            val joined = selectedResults.joinToString(", ") { "?" }
            val dateFilter = "contact_id IN (" + joined + ")"
            whereClauses.add(dateFilter)
        }
        return if (whereClauses.isEmpty()) null else whereClauses.joinToString(" AND ") { "(" + it + ")" }
    }

    /**
     * Mime types come first, in the same distinct order that buildContactSelection uses, followed
     * by the key ids. The ids are added only when the list is non-null and non-empty.
     */
    fun buildSelectionArgs(selectedResults: List<ContactKey>?): Array<String> {
        val items = this.owner as ArrayList<MimeTypeField>
        val classArray = items.map { it.mimeType() }.toSet().toTypedArray()
        if (selectedResults != null && !selectedResults.isEmpty()) {
            val dateArray = selectedResults.map { it.id }
            return classArray + dateArray.toTypedArray()
        }
        return classArray
    }

    /**
     * Marks every position as unused (-1) and drops the item list in extra. If owner has no array
     * yet, only extra is cleared.
     */
    fun clearIntArray() {
        val positions = this.owner as IntArray?
        if (positions != null) {
            Arrays.fill(positions, -1)
        }
        this.extra = null
    }

    /**
     * Creates the named codec and builds an asynchronous adapter. The callback runs on the thread
     * from extra's supplier and buffer queueing on the thread from owner's supplier. The adapter
     * is then configured with the format, surface and crypto taken from the configuration.
     */
    @Throws(IOException::class)
    override fun createAdapter(tag: AdapterConfiguration): AsyncCodecAdapter {
        val codecName = (tag.subject as CodecInfo).name
        var adapter: AsyncCodecAdapter? = null
        var newByCodecName: MediaCodec? = null
        try {
            // The trace section covers codec creation and adapter construction. It ends before the
            // codec is configured.
            Trace.beginSection("createCodec:" + codecName)
            newByCodecName = MediaCodec.createByCodecName(codecName)
            val result4 = CodecCallback(newByCodecName, (extra as ThreadSupplier).get() as HandlerThread)
            val handlerThread = (owner as ThreadSupplier).get() as HandlerThread
            val loudnessHelper = tag.attachment as SharedHolder?
            val result2 = AsyncCodecAdapter(0)
            result2.codec = newByCodecName
            result2.bufferEnqueuer = BufferEnqueuer(handlerThread)
            result2.callback = result4
            result2.loudnessHelper = loudnessHelper
            result2.state = 0
            adapter = result2
            Trace.endSection()
            val u2 = tag.surface as Surface?
            // Flag 8 configures the codec for a detached surface
            val flags = if (u2 == null && (tag.subject as CodecInfo).detachedSurfaceSupported && Build.VERSION.SDK_INT >= 35) 8 else 0
            AsyncCodecAdapter.initialize(
                result2,
                tag.format as MediaFormat,
                u2,
                tag.crypto as MediaCrypto?,
                flags
            )
            return result2
        } catch (e: Exception) {
            // If the adapter was never built, only the raw codec exists and is released directly.
            // Otherwise the adapter's release cleans up. The original exception is always
            // rethrown.
            if (adapter == null) {
                newByCodecName?.release()
            } else {
                adapter.release()
            }
            throw e
        }
    }

    /**
     * Null in gives null out. The pending capture job in extra, if any, adds one tag: its key
     * mapped to its first tag value. The image is wrapped with its own size and timestamp.
     */
    fun wrapImage(priority: CameraImage?): WrappedImage? {
        if (priority == null) {
            return null
        }
        val fVar: TagSet
        if (extra as CaptureJob? == null) {
            fVar = TagSet.EMPTY
        } else {
            val job = extra as CaptureJob
            val pair = Pair(job.tagKey, job.tagValues.get(0))
            val map = ArrayMap<String, Any?>()
            map.put(pair.first as String, pair.second)
            fVar = TagSet(map)
        }
        // The pending job is cleared, so its tag is attached to only the next wrapped image.
        extra = null
        return WrappedImage(
            priority,
            Size(priority.getWidth(), priority.getHeight()),
            ImageInfoWrapper(CaptureImageInfo(null, fVar, priority.getImageInfo().getTimestamp()))
        )
    }

    /**
     * Keeps a one-entry cache of the last request. When the bytes match the cached bytes by
     * content, the same future is returned. Otherwise a decode task is submitted to the loader's
     * executor and becomes the new cache entry.
     */
    fun decodeBitmap(bArr: ByteArray): ListenableFuture<Bitmap> {
        val entry = extra as SharedHolder?
        if (entry != null) {
            // Arrays.equals compares contents, so a different array with the same bytes still hits
            // the cache.
            val cached = entry.data as ByteArray?
            if (cached != null && Arrays.equals(cached, bArr)) {
                val completed = (extra as SharedHolder).handle as ListenableFuture<Bitmap>
                Checks.checkNotNull(completed)
                return completed
            }
        }
        val loader = owner as UriBitmapLoader
        val executor = loader.executor
        val task = LoaderCallable(5, loader, bArr)
        val completed = (executor as ListeningTaskExecutor).submit(task) as ListenableFuture<Bitmap>
        // This replaces the previous entry, so only the most recent byte array is cached.
        extra = SharedHolder(bArr, completed)
        return completed
    }

    /**
     * Makes sure position index exists in the array. New slots are set to -1. On first use the
     * array gets max(index, 10) + 1 slots, so index 3 gives 11.
     */
    fun ensureCapacity(index: Int) {
        val positions = this.owner as IntArray?
        if (positions == null) {
            val created = IntArray(Math.max(index, 10) + 1)
            this.owner = created
            Arrays.fill(created, -1)
            return
        }
        if (index >= positions.size) {
            // The array grows by doubling until index fits. For example, size 11 with index 25
            // goes 22, then 44. Existing entries are copied and the new tail is set to -1.
            var size = positions.size
            while (size <= index) {
                size *= 2
            }
            val newArray = IntArray(size)
            this.owner = newArray
            System.arraycopy(positions, 0, newArray, 0, positions.size)
            Arrays.fill(newArray, positions.size, newArray.size, -1)
        }
    }

    /**
     * Walks children from fromIndex toward toIndex, excluding toIndex, in whichever direction is
     * needed. The first child that matches the preferred flags is returned at once. If none does,
     * the result is the last child met that matches the acceptable flags, or null. Equal indices
     * check nothing and return null.
     */
    fun findViewWithinBounds(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val boundFlags = extra as BoundFlags
        val callback = owner as BoundCallback
        val parentStart = callback.getParentStart()
        val parentEnd = callback.getParentEnd()
        // The step is +1 going up and -1 going down, so the loop stops exactly at toIndex.
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptable: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.getChildAt(index)
            val childStart = callback.getChildStart(child)
            val childEnd = callback.getChildEnd(child)
            boundFlags.parentStart = parentStart
            boundFlags.parentEnd = parentEnd
            boundFlags.childStart = childStart
            boundFlags.childEnd = childEnd
            // A zero flag set means that test is skipped for every child.
            if (preferredFlags != 0) {
                boundFlags.flags = preferredFlags
                if (boundFlags.boundsMatch()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                boundFlags.flags = acceptableFlags
                if (boundFlags.boundsMatch()) {
                    // A later acceptable match replaces an earlier one. Only a preferred match
                    // stops the scan early.
                    acceptable = child
                }
            }
            index += step
        }
        return acceptable
    }

    /**
     * Adds the session config of every use case that is both active and attached, in insertion
     * order, and logs their ids with the camera tag.
     */
    fun getActiveAndAttachedBuilder(): SessionConfigCollector {
        val collector = SessionConfigCollector()
        val list = ArrayList<String>()
        for (entry in (extra as LinkedHashMap<String, UseCaseState>).entries) {
            val value = entry.value
            if (value.active && value.attached) {
                val key = entry.key
                collector.add(value.sessionConfig)
                list.add(key)
            }
        }
        com.bumptech.glide.d_2.a(
            "UseCaseAttachState",
            "Active and attached use case: " + list + " for camera: " + (owner as String?)
        )
        return collector
    }

    /**
     * Like getActiveAndAttachedBuilder, but the active flag is ignored.
     */
    fun getAttachedBuilder(): SessionConfigCollector {
        val collector = SessionConfigCollector()
        val list = ArrayList<String>()
        for (entry in (extra as LinkedHashMap<String, UseCaseState>).entries) {
            val value = entry.value
            if (value.attached) {
                collector.add(value.sessionConfig)
                list.add(entry.key)
            }
        }
        com.bumptech.glide.d_2.a("UseCaseAttachState", "All use case: " + list + " for camera: " + (owner as String?))
        return collector
    }

    /**
     * Returns a read-only view of a new list, so later changes to the registry do not show up in
     * it.
     */
    fun getAttachedSessionConfigs(): Collection<Any?> {
        val list = ArrayList<Any?>()
        for (entry in (extra as LinkedHashMap<String, UseCaseState>).entries) {
            if (entry.value.attached) {
                list.add(entry.value.sessionConfig)
            }
        }
        return Collections.unmodifiableCollection(list)
    }

    /**
     * The same as getAttachedSessionConfigs, but collects the use case configs.
     */
    fun getAttachedUseCaseConfigs(): Collection<Any?> {
        val list = ArrayList<Any?>()
        for (entry in (extra as LinkedHashMap<String, UseCaseState>).entries) {
            if (entry.value.attached) {
                list.add(entry.value.useCaseConfig)
            }
        }
        return Collections.unmodifiableCollection(list)
    }

    /**
     * Clears only the SparseIntArray in owner. The one in extra is kept.
     */
    fun invalidateSpanIndexCache() {
        (owner as SparseIntArray).clear()
    }

    /**
     * Unknown ids return false instead of failing on the missing entry.
     */
    fun isUseCaseAttached(useCaseId: String?): Boolean {
        val map = extra as LinkedHashMap<String?, UseCaseState>
        if (!map.containsKey(useCaseId)) {
            return false
        }
        return (map.get(useCaseId) as UseCaseState).attached
    }

    /**
     * Tests one view against a fixed flag set, using the same shared BoundFlags scratch object as
     * findViewWithinBounds.
     */
    fun isViewWithinBoundFlags(view: View?): Boolean {
        val boundFlags = extra as BoundFlags
        val callback = owner as BoundCallback
        val parentStart = callback.getParentStart()
        val parentEnd = callback.getParentEnd()
        val childStart = callback.getChildStart(view)
        val childEnd = callback.getChildEnd(view)
        boundFlags.parentStart = parentStart
        boundFlags.parentEnd = parentEnd
        boundFlags.childStart = childStart
        boundFlags.childEnd = childEnd
        boundFlags.flags = 24579
        return boundFlags.boundsMatch()
    }

    /**
     * Maps arguments to the codec call as index = position, offset 0, size = score1, time = val1
     * and flags = amount.
     */
    override fun queueInputBuffer(val1: Long, position: Int, score1: Int, amount: Int) {
        (owner as MediaCodec).queueInputBuffer(position, 0, score1, val1, amount)
    }

    /**
     * Opens a gap of listener slots at input. Entries from input onward move right by listener,
     * the gap is set to -1, and item positions at or after input go up by listener. It does
     * nothing when there is no array or input is past its end.
     */
    fun removeRange(input: Int, listener: Int) {
        val positions = this.owner as IntArray?
        if (positions != null && input < positions.size) {
            val i4 = input + listener
            // Growing first makes sure the gap end lies inside the array. Entries pushed past the
            // last slot by the shift are dropped.
            ensureCapacity(i4)
            val i = this.owner as IntArray
            // For example, with input 2 and listener 3, old entries 2..7 of an 11-slot array land
            // in 5..10, and slots 2..4 become -1.
            System.arraycopy(i, input, i, i4, i.size - input - listener)
            Arrays.fill(this.owner as IntArray, input, i4, -1)
            val items = this.extra as ArrayList<*>?
            if (items != null) {
                for (size in items.size - 1 downTo 0) {
                    val a = (extra as ArrayList<*>)[size] as PositionedItem
                    val i3 = a.position
                    if (i3 >= input) {
                        a.position = i3 + listener
                    }
                }
            }
        }
    }

    /**
     * Sends a request to a remote service through the client. Kind 22 makes a synchronous
     * messaging call. Any other kind registers location updates for the PendingIntent in owner
     * using the request in extra.
     */
    override fun accept(client: Any?, source: Any?) {
        var i1 = 0
        when (this.kind) {
            22 -> {
                val messagingClient = owner as MessagingClient
                val taskSource = source as TaskSource
                val serviceClient = client as MessagingServiceClient
                val callback = MessagingCallback(messagingClient, taskSource)
                val context = messagingClient.context
                var version = 0
                try {
                    val wrapper = PackageWrappers.of(context)
                    val packageName = context.packageName
                    // If the package lookup fails, the version stays 0.
                    version = wrapper.context.packageManager.getPackageInfo(packageName, 0).versionCode
                } catch (e: PackageManager.NameNotFoundException) {
                }
                val request = extra as MessagingRequest
                request.clientVersion = version
                val proxy = serviceClient.j() as MessagingServiceProxy
                // Both delivery configs share the same options. The second is the one written,
                // with its second argument true and enabled copied from the first, which is false.
                val options = DeliveryOptions(-1, -1, 0, true)
                val config = DeliveryConfig(options, false)
                config.enabled = false
                val enabled = config.enabled
                val configOptions = config.options
                val finalConfig = DeliveryConfig(configOptions, true)
                finalConfig.enabled = enabled
                val parcel = Parcel.obtain()
                // The layout is the interface token, the callback binder, then each parcelable
                // preceded by 1, the usual marker for a non-null value.
                parcel.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
                parcel.writeStrongBinder(callback)
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                parcel.writeInt(1)
                finalConfig.writeToParcel(parcel, 0)
                val reply = Parcel.obtain()
                try {
                    // Transaction 1 runs synchronously. readException rethrows any exception the
                    // remote side reported.
                    proxy.remote.transact(1, parcel, reply, 0)
                    reply.readException()
                } finally {
                    // Both parcels are recycled even when the call or readException throws.
                    parcel.recycle()
                    reply.recycle()
                }
                return
            }
            else -> {
                val taskSource = source as TaskSource
                val locationClient = client as LocationClient
                val pendingIntent = owner as PendingIntent
                val extras = extra as LocationRequest
                val features = locationClient.g()
                if (features != null) {
                    var feature: ApiFeature? = null
                    // Looks for the feature by name and stops at the first match.
                    while (i1 < features.size) {
                        if ("location_updates_with_callback" == features[i1].name) {
                            feature = features[i1]
                            break
                        }
                        i1++
                    }
                    // With feature version 1 or above, transaction 88 sends receiver info, the
                    // request and a status callback, then returns. Without it, the path below uses
                    // transaction 59.
                    if (feature != null && feature.version() >= 1L) {
                        val service = locationClient.j() as LocationService
                        val receiver = ReceiverInfo(3, null, null, pendingIntent, null)
                        val statusCallback = StatusCallback(null, taskSource)
                        val parcel = service.obtainData()
                        ParcelWriter.writeTyped(parcel, receiver)
                        ParcelWriter.writeTyped(parcel, extras)
                        parcel.writeStrongBinder(statusCallback)
                        service.transactOneway(parcel, 88)
                        return
                    }
                }
                val service = locationClient.j() as LocationService
                val requestInfo = LocationRequestInfo(extras, null, false, false, false, false, Long.MAX_VALUE)
                val resultBinder = ResultBinder(null, taskSource)
                val hashCode = pendingIntent.hashCode()
                // The capacity is the digit count of the hash plus the 14 characters of
                // "PendingIntent@". A hash of 12345 gives 19, and a negative hash's minus sign is
                // counted too.
                val capacity = hashCode.toString().length + 14
                val intentTag = TextUtil.joinInt(hashCode, "PendingIntent@", StringBuilder(capacity))
                val update = LocationUpdate(1, requestInfo, null, null, pendingIntent, resultBinder, intentTag)
                val parcel = service.obtainData()
                ParcelWriter.writeTyped(parcel, update)
                service.transactOneway(parcel, 59)
                return
            }
        }
    }

    /**
     * Forwards with offset 0 and the framework form of the crypto info.
     */
    override fun queueSecureInputBuffer(index: Int, crypto: SampleCryptoInfo, presentationTimeUs: Long, flags: Int) {
        (owner as MediaCodec).queueSecureInputBuffer(index, 0, crypto.frameworkInfo, presentationTimeUs, flags)
    }

    /**
     * Removes listener slots starting at input. Later entries move left by listener and the last
     * listener slots become -1. Items inside the removed range are dropped, and items after it
     * move down by listener.
     */
    fun removeRangeAndShift(input: Int, listener: Int) {
        val positions = this.owner as IntArray?
        if (positions != null && input < positions.size) {
            val i4 = input + listener
            ensureCapacity(i4)
            val i = this.owner as IntArray
            // For example, with input 2 and listener 3, entries from 5 onward move to 2 onward,
            // and the final 3 slots are then set to -1.
            System.arraycopy(i, i4, i, input, i.size - input - listener)
            val i2 = this.owner as IntArray
            Arrays.fill(i2, i2.size - listener, i2.size, -1)
            val items = this.extra as ArrayList<*>?
            if (items != null) {
                // Walking backward lets removeAt run without skipping the item that would
                // otherwise slide into the current index.
                for (size in items.size - 1 downTo 0) {
                    val a = (extra as ArrayList<*>).get(size) as PositionedItem
                    val i3 = a.position
                    if (i3 >= input) {
                        // An item at 3 in range [2, 5) is removed, and an item at 7 becomes 4.
                        if (i3 < i4) {
                            (extra as ArrayList<*>).removeAt(size)
                        } else {
                            a.position = i3 - listener
                        }
                    }
                }
            }
        }
    }

    /**
     * Kind 9 ignores success. Every other kind completes the task held in extra.
     */
    override fun onSuccess(result: Any?) {
        if (this.kind == 9) {
            return
        }
        (extra as CaptureTask).completion.complete()
    }

    /**
     * Clears the in-flight provisioning marker, then fails every waiting session, with code 1 for
     * a response error and 3 otherwise.
     */
    fun onProvisionError(error: Exception?, isResponseError: Boolean) {
        extra = null
        val sessions = owner as HashSet<Any?>
        // The sessions are copied and the set cleared before notifying. A session that
        // re-registers during onError goes into the emptied set instead of changing the list being
        // walked.
        val list = ImmutableList.copyOf(sessions)
        sessions.clear()
        val iterator = list.listIterator(0)
        while (iterator.hasNext()) {
            val session = iterator.next() as KeySession
            session.onError(if (isResponseError) 1 else 3, error)
        }
    }

    override fun close() {
        (owner as com.bumptech.glide.manager.p_2).close()
    }

    override fun open(context: String): DatabaseConnection {
        val adapter = extra as ConnectionManager
        var name = context
        // The in-memory name is passed through unchanged. Any other name is turned into an
        // absolute path under the app's database directory.
        if (name != ":memory:") {
            name = (adapter.configuration as RoomConfig).context.getDatabasePath(name).absolutePath
        }
        // The second argument asks for a file lock only before initialization starts and never for
        // an in-memory database.
        val databaseLock = DatabaseLock(name, !adapter.isInitialized && !adapter.isInitializing && name != ":memory:")
        val threadLock = databaseLock.threadLock
        // The thread lock is held for the whole open, including initialization, and released in
        // the outer finally.
        threadLock.lock()
        val fileLock = databaseLock.fileLock
        try {
            try {
                fileLock?.lock()
            } catch (e: Throwable) {
                throw IllegalStateException(
                    "Unable to open database '" + name +
                        "'. Was a proper path / name used in Room's database builder?", e
                )
            }
            val result: DatabaseConnection
            try {
                // An open made while initialization is running on this manager fails here instead
                // of recursing.
                if (adapter.isInitializing) {
                    throw IllegalStateException(
                        "Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?"
                    )
                }
                result = (owner as DatabaseDriver).open(name)
                // isInitializing is reset in finally so that a failed initialization does not
                // block later opens.
                if (!adapter.isInitialized) {
                    try {
                        adapter.isInitializing = true
                        ConnectionManager.initialize(adapter, result)
                    } finally {
                        adapter.isInitializing = false
                    }
                } else {
                    // WAL mode uses NORMAL synchronous writes. Any other journal mode uses FULL.
                    if ((adapter.configuration as RoomConfig).journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                        SqlExec.execute(result, "PRAGMA synchronous = NORMAL")
                    } else {
                        SqlExec.execute(result, "PRAGMA synchronous = FULL")
                    }
                    ConnectionManager.applyDefaultPragmas(result)
                    (adapter.openCallback as OpenCallback).onOpen(result)
                }
            } finally {
                // The file lock's channel is closed and cleared after every attempt, successful or
                // not.
                if (fileLock != null) {
                    val channel = fileLock.channel as FileChannel?
                    if (channel != null) {
                        try {
                            channel.close()
                        } finally {
                            fileLock.channel = null
                        }
                    }
                }
            }
            return result
        } finally {
            threadLock.unlock()
        }
    }

    /**
     * Result code 0 posts the typeface to the callback. Any other code posts a failure carrying
     * that code. Both go through the executor in extra.
     */
    fun dispatchFontResult(result: FontResult) {
        val executor = extra as CallbackExecutor
        val callback = owner as FontCallback
        val resultCode = result.resultCode
        if (resultCode == 0) {
            val typeface = result.typeface
            executor.execute(PayloadRunnable(2, callback, typeface))
            return
        }
        executor.execute(FailureRunnable(callback, resultCode, 0))
    }

    /**
     * Passing false returns the buffer to the codec without rendering it.
     */
    override fun releaseOutputBuffer(index: Int) {
        (owner as MediaCodec).releaseOutputBuffer(index, false)
    }

    /**
     * Clears one flag from the holder's record and returns the bounds that flag guarded: 4 returns
     * the pre bounds, 8 the post bounds. It returns null when the holder has no record or the flag
     * was not set. Any other flag throws, but only after the bit has been cleared.
     */
    fun removeTransition(holder: ItemViewHolder?, i: Int): HolderBounds? {
        val transitions = this.owner as SimpleArrayMap<ItemViewHolder?, ViewInfoRecord?>
        val index = transitions.indexOfKey(holder)
        if (index < 0) {
            return null
        }
        val entity = transitions.valueAt(index)
        if (entity == null || (entity.flags and i) == 0) {
            return null
        }
        val i2 = entity.flags and i.inv()
        entity.flags = i2
        val removed: HolderBounds?
        if (i == 4) {
            removed = entity.preInfo
        } else if (i == 8) {
            removed = entity.postInfo
        } else {
            throw IllegalArgumentException("Must provide flag PRE or POST")
        }
        // With neither 4 nor 8 left, the record is removed from the map, reset and returned to the
        // pool. For example, flags 12 minus 4 leaves 8, and the record stays.
        if ((i2 and 12) == 0) {
            transitions.removeAt(index)
            entity.flags = 0
            entity.preInfo = null
            entity.postInfo = null
            ViewInfoRecord.POOL.release(entity)
        }
        return removed
    }

    override fun acquireNextImage(): CameraImage? {
        return wrapImage((owner as com.bumptech.glide.manager.p_2).f())
    }

    /**
     * Registers a session that needs provisioning. Only the first caller starts a request, and it
     * is recorded in extra. Later callers wait in the set until onProvisionError, or other code,
     * settles them.
     */
    fun provisionRequired(session: KeySession) {
        (owner as HashSet<Any?>).add(session)
        if (extra as KeySession? != null) {
            return
        }
        extra = session
        val request = session.mediaDrm.getProvisionRequest()
        session.provisionRequest = request
        val handler = session.requestHandler
        // Message 1 carries a task with a fresh id from the shared counter, the current elapsed
        // time and the provisioning request.
        handler.obtainMessage(
            1,
            RequestTask(TaskIds.counter.getAndIncrement(), true, SystemClock.elapsedRealtime(), request)
        ).sendToTarget()
    }

    override fun flush() {
        (owner as MediaCodec).flush()
    }

    /**
     * If the stream recorded an error, the decoded bitmap goes back to the pool before the error
     * is rethrown. A bitmap is never returned alongside an error.
     */
    override fun onDecodeComplete(bitmap: Bitmap?, arrayPool: BitmapStore) {
        val ex = (extra as ErrorTrackingStream).exception
        if (ex != null) {
            if (bitmap != null) {
                arrayPool.put(bitmap)
            }
            throw ex
        }
    }

    /**
     * Clears bit 1 on the holder's record. A holder with no record is ignored.
     */
    fun removeFromDisappearedInLayout(holder: ItemViewHolder?) {
        val record = (owner as SimpleArrayMap<ItemViewHolder?, ViewInfoRecord?>).get(holder) ?: return
        record.flags = record.flags and 1.inv()
    }

    override fun getHeight(): Int {
        return (owner as com.bumptech.glide.manager.p_2).getHeight()
    }

    override fun getInputBuffer(index: Int): ByteBuffer? {
        return (owner as MediaCodec).getInputBuffer(index)
    }

    override fun getOutputBuffer(index: Int): ByteBuffer? {
        return (owner as MediaCodec).getOutputBuffer(index)
    }

    override fun getOutputFormat(): MediaFormat {
        return (owner as MediaCodec).getOutputFormat()
    }

    override fun getSurface(): Surface? {
        return (owner as com.bumptech.glide.manager.p_2).getSurface()
    }

    override fun getWidth(): Int {
        return (owner as com.bumptech.glide.manager.p_2).getWidth()
    }

    override fun getImageFormat(): Int {
        return (owner as com.bumptech.glide.manager.p_2).h()
    }

    /**
     * Searches the long list from the end for this exact holder object, and stops at the first
     * match found from the end. That slot is marked deleted and the garbage flag set, so the list
     * can be compacted later. The holder's record is then removed from the map and returned to the
     * pool after its fields are reset.
     */
    fun removeViewHolder(holder: ItemViewHolder?) {
        val oldChanges = extra as LongSparseList
        var index = oldChanges.size() - 1
        while (index >= 0) {
            if (holder !== oldChanges.valueAt(index)) {
                index--
                continue
            }
            val values = oldChanges.values
            val value = values[index]
            val deleted = SparseMarkers.DELETED
            // A slot that is already marked deleted is left alone.
            if (value !== deleted) {
                values[index] = deleted
                oldChanges.garbage = true
            }
            break
        }
        val record = (owner as SimpleArrayMap<ItemViewHolder?, ViewInfoRecord?>).remove(holder)
        if (record != null) {
            record.flags = 0
            record.preInfo = null
            record.postInfo = null
            ViewInfoRecord.POOL.release(record)
        }
    }

    override fun clearOnImageAvailableListener() {
        (owner as com.bumptech.glide.manager.p_2).i()
    }

    /**
     * Installs the callback on the session. The session lock is taken first and the callback lock
     * second. The callback keeps only a weak reference back to the session.
     */
    fun setMediaButtonCallback(callback: SessionCallback, handler: Handler) {
        val obj = this.owner as LegacySessionImpl
        synchronized(obj.lock) {
            obj.callback = callback
            obj.session.setCallback(callback.frameworkCallback as FrameworkCallback, handler)
            synchronized(callback.lock) {
                callback.sessionRef = WeakReference(obj)
                // Pending work on the previous handler is cancelled before a new handler is
                // created on the given handler's looper.
                val previous = callback.handler as CallbackHandler?
                previous?.removeCallbacksAndMessages(null)
                callback.handler = CallbackHandler(callback, handler.getLooper(), 3)
            }
        }
    }

    /**
     * Kind 9 clears the node's current job only when the failed job is that job. A failure for an
     * older job leaves the node unchanged. Other kinds report a capture error unless the parent
     * request was aborted.
     */
    override fun onFailure(result: Throwable?) {
        if (this.kind == 9) {
            MainThreadCheck.verify()
            val job = owner as CaptureJob?
            val node = extra as AdapterConfiguration
            // Identity comparison, so only the exact job still held by the node is treated as
            // aborted.
            if (job === node.subject as CaptureJob?) {
                com.bumptech.glide.d_2.g("CaptureNode", "request aborted, id=" + (node.subject as CaptureJob).requestId)
                val pending = node.attachment as MediaCodecWrapper?
                if (pending != null) {
                    pending.extra = null
                }
                node.subject = null
            }
            return
        }
        val t_ = extra as CaptureTask
        val parent = owner as MediaCodecWrapper
        // For an aborted request nothing is reported and the task's completion is not triggered
        // here.
        if (!(parent.extra as RequestState).aborted) {
            val id = ((parent.owner as ArrayList<*>).get(0) as CaptureConfigItem).getId()
            // A CaptureException is passed on as it is. Any other throwable is wrapped with a
            // fixed message. Both are reported with the id of the first capture config and on the
            // main thread.
            if (result is CaptureException) {
                val dispatcher = t_.dispatcher
                val error = CaptureError(id, result)
                MainThreadCheck.verify()
                (dispatcher.pipeline as CapturePipeline).errorConsumer.accept(error)
            } else {
                val dispatcher = t_.dispatcher
                val exception = CaptureException("Failed to submit capture request", result)
                val error = CaptureError(id, exception)
                MainThreadCheck.verify()
                (dispatcher.pipeline as CapturePipeline).errorConsumer.accept(error)
            }
            t_.completion.complete()
        }
    }

    /**
     * Stores the state and notifies every controller callback under the session lock. A callback
     * that throws RemoteException or SecurityException is logged and skipped, so the rest are
     * still notified.
     */
    fun setPlaybackState(state: PlaybackSnapshot) {
        val obj = owner as LegacySessionImpl
        obj.playbackState = state
        synchronized(obj.lock) {
            // beginBroadcast returns the number of callbacks. Indices run from that count minus 1
            // down to 0, and finishBroadcast must follow the loop.
            for (size in obj.controllerCallbacks.beginBroadcast() - 1 downTo 0) {
                val broadcastItem = obj.controllerCallbacks.getBroadcastItem(size) as ControllerCallback
                try {
                    broadcastItem.onPlaybackStateChanged(state)
                } catch (e: RemoteException) {
                    Log.e("MediaSessionCompat", "Dead object in setPlaybackState.", e)
                } catch (e: SecurityException) {
                    Log.e("MediaSessionCompat", "Dead object in setPlaybackState.", e)
                }
            }
            obj.controllerCallbacks.finishBroadcast()
        }
        val a = obj.session
        // The framework PlaybackState is built once from the snapshot's fields and cached on it.
        // Later calls with the same snapshot reuse it.
        if (state.frameworkState == null) {
            val builder = PlaybackState.Builder()
            builder.setState(state.state, state.position, state.speed, state.updateTime)
            builder.setBufferedPosition(state.bufferedPosition)
            builder.setActions(state.actions)
            builder.setErrorMessage(state.errorMessage)
            val it = (state.customActions as List<*>).iterator()
            while (it.hasNext()) {
                val customAction = it.next() as CustomActionInfo
                val builder2 = PlaybackState.CustomAction.Builder(customAction.action, customAction.name, customAction.icon)
                builder2.setExtras(customAction.extras)
                val build = builder2.build()
                if (build != null) {
                    builder.addCustomAction(build)
                }
            }
            builder.setActiveQueueItemId(state.activeQueueItemId)
            builder.setExtras(state.extras)
            state.frameworkState = builder.build()
        }
        a.setPlaybackState(state.frameworkState)
    }

    /**
     * The same value is returned for every option set.
     */
    override fun getEncodeStrategy(options: LoadOptions): Int {
        return 2
    }

    /**
     * Replaces the state of a known use case but keeps its attached and active flags. Unknown ids
     * are ignored, so this cannot add entries.
     */
    fun updateUseCase(
        useCaseId: String?,
        sessionConfig: SessionSpec?,
        useCaseConfig: UseCaseSpec?,
        streamSpec: StreamSpec?,
        captureTypes: List<*>?
    ) {
        val map = extra as LinkedHashMap<String?, UseCaseState>
        if (!map.containsKey(useCaseId)) {
            return
        }
        val state = UseCaseState(sessionConfig, useCaseConfig, streamSpec, captureTypes)
        val previous = map.get(useCaseId) as UseCaseState
        state.attached = previous.attached
        state.active = previous.active
        map.put(useCaseId, state)
    }

    /**
     * Builds the session from the context in owner and the bitmap loader in extra.
     */
    override fun createSession(
        sessionOwner: PlayerSessionOwner,
        looper: Looper,
        callback: PlayerSessionCallback,
        config: PlayerSessionConfig
    ): PlayerSessionBase {
        return PlayerSessionImpl(owner as Context, sessionOwner, callback, extra as ImageBitmapLoader, config.handle)
    }

    override fun detachOutputSurface() {
        (owner as MediaCodec).detachOutputSurface()
    }

    /**
     * The overload that takes a timestamp renders the buffer at that time instead of discarding
     * it.
     */
    override fun renderOutputBuffer(index: Int, renderTimestampNs: Long) {
        (owner as MediaCodec).releaseOutputBuffer(index, renderTimestampNs)
    }

    /**
     * A zero timeout makes the call return at once instead of blocking.
     */
    override fun dequeueInputBufferIndex(): Int {
        return (owner as MediaCodec).dequeueInputBuffer(0L)
    }

    override fun setOnImageAvailableListener(listener: ImageReadyListener, executor: Executor) {
        (owner as com.bumptech.glide.manager.p_2).p(
            ListenerAdapter(6, this, listener), executor
        )
    }

    /**
     * A one-entry cache keyed by Uri equality, mirroring decodeBitmap. A new Uri replaces the
     * cached future.
     */
    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        val entry = extra as SharedHolder?
        if (entry != null) {
            val cachedUri = entry.uri as Uri?
            if (cachedUri != null && cachedUri.equals(uri)) {
                val completed = (extra as SharedHolder).handle as ListenableFuture<Bitmap>
                Checks.checkNotNull(completed)
                return completed
            }
        }
        val completed = (owner as UriBitmapLoader).loadBitmap(uri)
        extra = SharedHolder(uri, completed)
        return completed
    }

    /**
     * Under the stream's own lock, the mark limit is set to the whole current buffer size.
     */
    override fun resetBuffer() {
        val obj = owner as BufferedImageStream
        synchronized(obj) { obj.markLimit = obj.buffer.size }
    }

    /**
     * Stops the codec first on API 30 through 32. Whether stop succeeds or throws, the codec is
     * removed from the loudness holder on API 35 and above and then released. Any exception from
     * stop is rethrown afterwards.
     */
    override fun release() {
        val helper = extra as SharedHolder?
        val codec = owner as MediaCodec
        val sdkInt = try {
            val version = Build.VERSION.SDK_INT
            if (version >= 30 && version < 33) {
                codec.stop()
            }
            version
        } catch (e: Throwable) {
            if (Build.VERSION.SDK_INT >= 35 && helper != null) {
                helper.removeCodec(codec)
            }
            codec.release()
            throw e
        }
        if (sdkInt >= 35 && helper != null) {
            helper.removeCodec(codec)
        }
        codec.release()
    }

    /**
     * Polls again while the codec returns -3. Any other index or status is returned to the caller.
     */
    override fun dequeueOutputBufferIndex(bufferInfo: MediaCodec.BufferInfo): Int {
        while (true) {
            val ret = (owner as MediaCodec).dequeueOutputBuffer(
                bufferInfo, 0L
            )
            if (ret != -3) {
                return ret
            }
        }
    }

    override fun setParameters(params: Bundle?) {
        (owner as MediaCodec).setParameters(params)
    }

    override fun supportsMimeType(linkText: String): Boolean {
        return (owner as UriBitmapLoader).supportsMimeType(linkText)
    }

    /**
     * Same as createParserFor, wrapping the delegate's default parser with the stream keys.
     */
    override fun createParser(): ManifestParser {
        return MediaCodecWrapper(20, (owner as PlaylistParserFactory).createParser(), extra as List<*>?)
    }

    override fun setVideoScalingMode(scalingMode: Int) {
        (owner as MediaCodec).setVideoScalingMode(scalingMode)
    }

    override fun setOutputSurface(surface: Surface?) {
        (owner as MediaCodec).setOutputSurface(surface)
    }

    /**
     * The drawable's bitmap is wrapped together with the pool from owner, so the encoder in extra
     * receives a pooled bitmap.
     */
    override fun encode(data: Any?, textrueBlurPath: File, dataSource: LoadOptions): Boolean {
        val resource = data as HeldResource
        val drawable = resource.get() as BitmapDrawable
        val dVar = PooledBitmap(drawable.bitmap, owner as BitmapStore)
        return (extra as BitmapFileEncoder).encode(dVar, textrueBlurPath, dataSource)
    }

    companion object {
        /**
         * Decodes through ImageDecoder with a header listener built from the size arguments and
         * options. Any drawable that is not animated causes an IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun decodeAnimated(getter: ImageDecoder.Source, context: Int, event: Int, rowGetter: LoadOptions): AnimatedResource {
            val drawable = ImageDecoder.decodeDrawable(getter, SizedHeaderListener(context, event, rowGetter))
            if (drawable !is AnimatedImageDrawable) {
                throw IOException("Received unexpected drawable type for animated image, failing: $drawable")
            }
            return AnimatedResource(2, drawable)
        }

        /**
         * Uses this class's loader for the bundle so its parcelables can be read back. A null
         * bundle is ignored.
         */
        @JvmStatic
        fun ensureClassLoader(remoteTaskPacket: Bundle?) {
            if (remoteTaskPacket != null) {
                val remoteTaskClass = MediaCodecWrapper::class.java.classLoader
                remoteTaskPacket.setClassLoader(remoteTaskClass)
            }
        }

        /**
         * Counts groups of sensitiviteMode rows among rowIndex rows. For a positive size, 5 rows
         * in groups of 2 give 2 and a partial group is not counted. For a size of 0 or less, each
         * row counts and one more is added, so 3 rows give 4.
         */
        @JvmStatic
        fun countChunks(rowIndex: Int, sensitiviteMode: Int): Int {
            var perchsize = 0
            var count = 0
            for (i in 0 until rowIndex) {
                perchsize += 1
                // A full group resets the counter to 0 and adds one.
                if (perchsize == sensitiviteMode) {
                    perchsize = 0
                    count += 1
                } else if (perchsize > sensitiviteMode) {
                    count += 1
                    perchsize = 1
                }
            }
            return if (perchsize + 1 > sensitiviteMode) count + 1 else count
        }
    }
}
