/*
 * Bundles many unrelated callbacks, factories and visitors into one object whose behaviour is
 * selected by a kind code fixed at construction and a single untyped payload. Each constructor
 * stores the payload that later interface methods cast back to the type they need, so a caller
 * must pair a kind with the methods that match its payload. A mismatched call fails with
 * ClassCastException when the method runs, not when the object is built. Some methods also branch
 * on kind to pick between two payload types. The companion object keeps two static slots for
 * instances.
 */
package app.libversion

import A1.TaskHolder
import A3.AssetFetcherFactory
import A3.LocalModelLoader
import A3.ModelLoader
import A3.ModelLoaderFactory
import A3.ModelSourceRegistry
import B1.StringFormatter
import Bb.CodedError
import D2.BundleKeyRegistry
import D2.MediaRating
import F.CaptureConfig
import F.CaptureConfigBuilder
import F.CaptureOptions
import F.CaptureOptionsBuilder
import F.CaptureSessionBuilder
import F.CaptureType
import G7.BaseServiceProxy
import Gc.ReflectionInternalError
import I1.StreamingManifest
import I1.XmlFeedParser
import J.ChainedFuture
import J.FutureListener
import J7.ParcelHelper
import J7.ResultCallbackBinder
import J7.ServiceBinderProxy
import J7.ServiceClient
import K.CaptureSettings
import L7.Checks
import M0.ContentInfoView
import N0.NodeInfo
import N0.NodeProvider
import N1.StreamParser
import Nd.KotlinType
import R7.RequestParams
import Rc.DeclarationContainer
import Rc.FunctionImpl
import Rc.MutableProperty0Impl
import Rc.MutableProperty1Impl
import Rc.MutableProperty2Impl
import Rc.Property0Impl
import Rc.Property1Impl
import Rc.Property2Impl
import T.CaptureSessionTwo
import T.StreamSharingConfig
import T4.EventHandler
import T4.EventListener
import Wc.ClassifierResolver
import Wd.NeighborProvider
import Xc.ClassDescriptor
import Xc.ClassifierDescriptor
import Xc.DescriptorVisitor
import Xc.FunctionDescriptor
import Y7.TaskCancelListener
import Y7.TaskFailureListener
import Y7.TaskSource
import Y7.TaskSuccessListener
import ad.ConstructorDescriptor
import ad.ModuleDescriptor
import ad.PackageFragmentDescriptor
import ad.PackageViewDescriptor
import ad.PropertyDescriptorImpl
import ad.PropertyGetterDescriptor
import ad.PropertySetterDescriptor
import ad.ReceiverParameterDescriptor
import ad.TypeAliasDescriptor
import ad.TypeParameterDescriptor
import ad.ValueParameterDescriptor
import ad.VariableDescriptor
import android.content.ClipData
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.Rating
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.SparseArray
import android.view.ContentInfo
import androidx.media3.datasource.DataSource
import b0.AudioSource
import be.ResumableContinuation
import com.google.android.gms.common.internal.a_2
import expo.modules.kotlin.Promise
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import k1.ParserException
import o0.FutureCompleter
import o0.FutureResolver
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import p9.PipelineConfig
import q1.ByteArrayDataSource
import q1.ContentSourceStream
import q1.MediaDataSource
import t7.RemoteCall
import xc.PendingContinuation

// Multi-purpose holder: the meaning of [payload] depends on [kind].
open class TypedHolder : ModelLoaderFactory, AssetFetcherFactory, StreamParser, FutureResolver, RemoteCall,
  ContentInfoView, DataSource.Factory, DescriptorVisitor, CaptureSessionBuilder, EventListener,
  TaskCancelListener, TaskFailureListener, NeighborProvider, FutureListener, TaskSuccessListener {

  /**
   * Fixed at construction. Only onSuccess, onFailure(Exception), build and toString branch on it;
   * every other method relies solely on the runtime type of payload.
   */
  @JvmField
  val kind: Int

  /**
   * Public and mutable. Nearly every method casts it to its own expected type, so the stored
   * object decides which methods can be called.
   */
  @JvmField
  var payload: Any? = null

  constructor(kind: Int) {
    this.kind = kind
    // Seeds a default payload. For example, kind 11 gets the parser factory that parse reads, and
    // kind 6 gets the Bundle the put methods fill. Any unlisted kind, such as 1, gets an empty
    // HashSet.
    when (kind) {
      4 -> payload = SparseArray<Any>()
      11 -> {
        // A factory creation failure is rethrown as an unchecked RuntimeException, so this
        // constructor declares no checked exception.
        payload = try {
          XmlPullParserFactory.newInstance()
        } catch (e: XmlPullParserException) {
          throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
        }
      }
      6 -> payload = Bundle()
      // The NodeProvider receives this holder before the constructor has returned.
      18 -> payload = NodeProvider(this)
      else -> payload = HashSet<Any>()
    }
  }

  /**
   * Stores obj as given, with no check that its type matches kind.
   */
  constructor(kind: Int, obj: Any?) {
    this.kind = kind
    this.payload = obj
  }

  constructor(kind: Int, b: Boolean) {
    this.kind = kind
  }

  /**
   * Kind 28 keeps the TaskHolder that the default branch of onSuccess reads to complete its task.
   */
  constructor(config: PipelineConfig, holder: TaskHolder) {
    this.kind = 28
    this.payload = holder
  }

  constructor(names: Array<String>) {
    this.kind = 3
    this.payload = names
  }

  /**
   * Kind 22 keeps the builder itself and validates and normalises it in place before any config is
   * built from it.
   */
  constructor(b1: CaptureConfigBuilder) {
    this.kind = 22
    payload = b1
    // A missing target class yields null, which passes the check below. Only a different, non-null
    // class is rejected.
    val b = b1.retrieve(CaptureSettings.targetClassOption, null)
    val clazz = b as Class<*>?
    if (clazz != null && clazz != CaptureSessionTwo::class.java) throw IllegalArgumentException("Invalid target class configuration for $this: $b")

    // Capture type and target class are always overwritten after the check. The target name is
    // written only when absent, so a caller-supplied name survives. A generated name looks like
    // the canonical class name, then "-", then a random UUID.
    b1.insert(CaptureOptionsBuilder.captureTypeOption, CaptureType.STREAM_SHARING)
    b1.insert(CaptureSettings.targetClassOption, CaptureSessionTwo::class.java)
    if (b1.retrieve(CaptureSettings.targetNameOption, null) == null) {
      b1.insert(CaptureSettings.targetNameOption, CaptureSessionTwo::class.java.canonicalName + "-" + UUID.randomUUID())
    }
  }

  /**
   * Kind 17 wraps a ContentInfo. toString and the !!-based getters below depend on this payload.
   */
  constructor(info: ContentInfo) {
    this.kind = 17
    this.payload = info
  }

  override val contentInfo: ContentInfo?
    get() = payload as ContentInfo?

  override fun buildConfig(): CaptureOptionsBuilder {
    // Builds a stream-sharing config from the builder stored by the kind 22 constructor.
    return StreamSharingConfig(CaptureConfig.from(payload as CaptureConfigBuilder))
  }

  /**
   * A completer can be attached only once. A second call fails the state check because
   * chain.completer is no longer null. The returned string is only a descriptive label.
   */
  override fun attachCompleter(completer: FutureCompleter): Any? {
    val chain = payload as ChainedFuture
    Checks.checkState("The result can only set once!", chain.completer == null)
    chain.completer = completer
    return "FutureChain[$chain]"
  }

  /**
   * The receiver count picks the implementation class. For example, a var member property has a
   * dispatch receiver only, giving 1 and MutableProperty1Impl. A val extension declared inside a
   * class has both receivers, giving 2 and Property2Impl.
   */
  override fun visitProperty(descriptor: PropertyDescriptorImpl, data: Any?): Any? {
    val container = payload as DeclarationContainer
    // Number of receivers (dispatch and extension) selects the property implementation.
    val receiverCount = (if (descriptor.dispatchReceiverParameter != null) 1 else 0) +
      (if (descriptor.extensionReceiverParameter != null) 1 else 0)
    if (descriptor.isVar) {
      when (receiverCount) {
        0 -> return MutableProperty0Impl(container, descriptor)
        1 -> return MutableProperty1Impl(container, descriptor)
        2 -> return MutableProperty2Impl(container, descriptor)
      }
    } else {
      when (receiverCount) {
        0 -> return Property0Impl(container, descriptor)
        1 -> return Property1Impl(container, descriptor)
        2 -> return Property2Impl(container, descriptor)
      }
    }
    throw ReflectionInternalError("Unsupported property: $descriptor")
  }

  @Throws(IOException::class)
  override fun parse(uri: Uri, stream: ContentSourceStream): Any? {
    try {
      // A new parser is created per call from the shared factory in payload. A null encoding in
      // setInput lets the pull parser detect the encoding itself.
      val parser: XmlPullParser = (payload as XmlPullParserFactory).newPullParser()
      parser.setInput(stream, null)
      return XmlFeedParser(uri.toString()).parse(parser) as StreamingManifest
    } catch (e: XmlPullParserException) {
      // Only XML syntax errors become a malformed-manifest ParserException. IOExceptions from the
      // stream propagate unchanged.
      throw ParserException.forMalformedManifest(null, e)
    }
  }

  /**
   * Base version returns null; open so subclasses can supply items.
   */
  open fun getPreviewItem(index: Int): NodeInfo? {
    return null
  }

  open fun getCaptureItem(index: Int): NodeInfo? {
    return null
  }

  /**
   * Base version handles nothing and reports false.
   */
  open fun handleCommand(command: Int, data: Int, result: Bundle?): Boolean {
    return false
  }

  /**
   * Each put method looks up the key's registered type code. An unregistered key is accepted for
   * any value type. A registered key must carry the code this method checks, here 2, or an
   * IllegalArgumentException names the key. The payload must be a Bundle.
   */
  open fun putBitmap(key: String, bmp: Bitmap?) {
    val type = BundleKeyRegistry.keyTypes[key] as Int?
    if (type == null || type == 2) {
      (payload as Bundle).putParcelable(key, bmp)
      return
    }
    throw IllegalArgumentException(StringFormatter.concat("The ", key, " key cannot be used to put a Bitmap"))
  }

  /**
   * Same registry check as putBitmap, accepting code 0.
   */
  open fun putLong2(key: String, value: Long) {
    val type = BundleKeyRegistry.keyTypes[key] as Int?
    if (type == null || type == 0) {
      (payload as Bundle).putLong(key, value)
      return
    }
    throw IllegalArgumentException(StringFormatter.concat("The ", key, " key cannot be used to put a long"))
  }

  /**
   * Registry code 3 is required. A cached framework Rating is reused. Otherwise one is created and
   * cached on the value. For example, style 2 with rating 1.0 gives a thumbs-up rating, and an
   * unrated value gives newUnratedRating(style). A style outside 1 to 6 puts null without caching.
   */
  open fun putRating(key: String, value: MediaRating) {
    val rating = value.ratingValue
    val style = value.ratingStyle
    val expectedType = BundleKeyRegistry.keyTypes[key] as Int?
    if (expectedType == null || expectedType == 3) {
      // The framework Rating is created lazily and cached on the value.
      (payload as Bundle).putParcelable(key, value.frameworkRating ?: if (value.isRated()) {
        when (style) {
          1 -> Rating.newHeartRating(style == 1 && rating == 1.0f)
          2 -> Rating.newThumbRating(style == 2 && rating == 1.0f)
          3, 4, 5 -> Rating.newStarRating(style, value.getStarRating())
          6 -> Rating.newPercentageRating(if (style == 6 && value.isRated()) rating else -1.0f)
          else -> null
        }?.also { value.frameworkRating = it }
      } else Rating.newUnratedRating(style).also { value.frameworkRating = it })
      return
    }
    throw IllegalArgumentException(StringFormatter.concat("The ", key, " key cannot be used to put a Rating"))
  }

  /**
   * Stores through putCharSequence, so the value is read back as a CharSequence under registry
   * code 1.
   */
  open fun putString(key: String?, value: String?) {
    val type = BundleKeyRegistry.keyTypes[key] as Int?
    if (type == null || type == 1) {
      (payload as Bundle).putCharSequence(key, value)
      return
    }
    throw IllegalArgumentException(StringFormatter.concat("The ", key, " key cannot be used to put a String"))
  }

  /**
   * Same check and storage as putString, but the parameter order is value first, then key.
   */
  open fun putCharSequence2(value: CharSequence?, key: String?) {
    val type = BundleKeyRegistry.keyTypes[key] as Int?
    if (type == null || type == 1) {
      (payload as Bundle).putCharSequence(key, value)
      return
    }
    throw IllegalArgumentException(StringFormatter.concat("The ", key, " key cannot be used to put a CharSequence"))
  }

  override fun visitPackageFragment(descriptor: PackageFragmentDescriptor, data: Any?): Any? {
    return null
  }

  /**
   * Writes the request parcelable, a binder callback that completes the given task source, and a
   * null string, then sends the parcel with transaction code 63. The write order has to match what
   * the receiving side reads.
   */
  override fun accept(client: Any?, source: Any?) {
    val completion = source as TaskSource
    val gmsClient: a_2 = client as ServiceClient
    val request = payload as RequestParams
    val proxy: BaseServiceProxy = gmsClient.j() as ServiceBinderProxy
    val callback = ResultCallbackBinder(0, completion)
    val parcel: Parcel = proxy.obtainRequest()
    ParcelHelper.writeParcelable(parcel, request)
    parcel.writeStrongBinder(callback)
    parcel.writeString(null)
    proxy.transactVoid(parcel, 63)
  }

  override fun visitPackageView(descriptor: PackageViewDescriptor, data: Any?): Any? {
    return null
  }

  /**
   * Kind 27 only logs the released audio source's hash in hex, such as 0x1a2b. Every other kind
   * completes the task inside the TaskHolder payload stored by the kind 28 constructor.
   */
  override fun onSuccess(result: Any?) {
    when (kind) {
      27 -> {
        com.bumptech.glide.d_2.a(
          "Recorder",
          String.format("Released audio source successfully: 0x%x", (payload as AudioSource).hashCode())
        )
        return
      }
      else -> {
        ((payload as TaskHolder).source as TaskSource).task.markComplete()
        return
      }
    }
  }

  /**
   * Constructors, getters and setters all go through visitFunction and become FunctionImpl over
   * the same container.
   */
  override fun visitConstructor(descriptor: ConstructorDescriptor, data: Any?): Any? {
    return visitFunction(descriptor, data)
  }

  /**
   * Maps each supertype of the given class to a class through the resolver, or keeps the
   * supertype's own class when the resolver returns null. Supertypes whose classifier is not a
   * class, such as type parameters, are skipped.
   */
  override fun getNeighbors(current: Any?): Iterable<*> {
    val resolver = payload as ClassifierResolver
    val supertypes: Iterable<*> = (current as ClassDescriptor).getTypeConstructor().getSupertypes()
    val result = ArrayList<ClassDescriptor>()
    for (type in supertypes as Iterable<KotlinType>) {
      val classifier: ClassifierDescriptor? = type.getConstructor().getDeclarationDescriptor()
      val original = classifier?.getOriginal()
      val classDescriptor = original as? ClassDescriptor
      var mapped: ClassDescriptor? = null
      if (classDescriptor != null) {
        // Prefer the mapped class, fall back to the supertype's own class.
        mapped = resolver.mapClass(classDescriptor) ?: classDescriptor
      }
      if (mapped != null) {
        result.add(mapped)
      }
    }
    return result
  }

  /**
   * Kind 1 builds an AssetManager loader that uses this holder as its fetcher factory, which
   * routes to buildFetcher. Every other kind expects Resources and delegates to the registry's
   * Uri-to-InputStream loader.
   */
  override fun build(registry: ModelSourceRegistry): ModelLoader {
    return when (kind) {
      1 -> LocalModelLoader(0, payload as AssetManager, this)
      else -> LocalModelLoader(payload as Resources, registry.build(Uri::class.java, InputStream::class.java))
    }
  }

  /**
   * Throws NullPointerException when payload is null, because contentInfo is unwrapped with !!.
   */
  override fun getSource2(): Int {
    return contentInfo!!.source
  }

  /**
   * Kind 25 resumes its continuation with the failure. Other kinds resume a PendingContinuation
   * with a successful null result instead of the exception.
   */
  override fun onFailure(exception: Exception) {
    when (kind) {
      25 -> {
        (payload as ResumableContinuation<Any?>).resumeWith(Result.failure(exception))
        return
      }
      else -> {
        (payload as PendingContinuation<Any?>).resumeWith(Result.success(null))
        return
      }
    }
  }

  override fun getClip2(): ClipData? {
    return contentInfo!!.clip
  }

  override fun visitVariable(descriptor: VariableDescriptor, data: Any?): Any? {
    return null
  }

  /**
   * Logs the release failure with the audio source's hex hash and does not rethrow.
   */
  override fun onFailure(throwable: Throwable) {
    com.bumptech.glide.d_2.a(
      "Recorder",
      String.format(
        "An error occurred while attempting to release audio source: 0x%x",
        (payload as AudioSource).hashCode()
      )
    )
  }

  override fun visitTypeParameter(descriptor: TypeParameterDescriptor, data: Any?): Any? {
    return null
  }

  override fun onEventStarted(event: Any?) {
    payload as EventHandler
  }

  override fun onEventUpdated(event: Any?) {
    payload as EventHandler
  }

  override fun visitModule(descriptor: ModuleDescriptor, data: Any?): Any? {
    return null
  }

  override fun visitPropertyGetter(descriptor: PropertyGetterDescriptor, data: Any?): Any? {
    return visitFunction(descriptor, data)
  }

  override fun visitTypeAlias(descriptor: TypeAliasDescriptor, data: Any?): Any? {
    return null
  }

  override fun onEventFinished(event: Any?) {
    payload as EventHandler
  }

  override fun visitValueParameter(descriptor: ValueParameterDescriptor, data: Any?): Any? {
    return null
  }

  /**
   * Rejects the Promise in payload with CodedError(29).
   */
  override fun onCanceled() {
    (payload as Promise).g(CodedError(29))
  }

  override fun visitReceiverParameter(descriptor: ReceiverParameterDescriptor, data: Any?): Any? {
    return null
  }

  /**
   * Only kind 17 gets the ContentInfoCompat{...} form. Every other kind uses the default Object
   * string.
   */
  override fun toString(): String {
    return if (kind == 17) "ContentInfoCompat{" + (payload as ContentInfo?) + "}" else super.toString()
  }

  override fun visitFunction(descriptor: FunctionDescriptor, data: Any?): Any? {
    return FunctionImpl(payload as DeclarationContainer, descriptor)
  }

  /**
   * Ignores payload and opens the asset path with mode 0. build reaches this for kind 1.
   */
  override fun buildFetcher(manager: AssetManager, path: String): com.bumptech.glide.load.data.d_2 {
    return com.bumptech.glide.load.data.i(manager, path, 0)
  }

  override fun visitPropertySetter(descriptor: PropertySetterDescriptor, data: Any?): Any? {
    return visitFunction(descriptor, data)
  }

  override fun getFlags2(): Int {
    return contentInfo!!.flags
  }

  /**
   * Expects a ByteArray payload and wraps it in a new data source on each call.
   */
  override fun createDataSource(): MediaDataSource {
    return ByteArrayDataSource(payload as ByteArray)
  }

  /**
   * Returns the same builder that buildConfig reads, so changes made through it show up in later
   * configs.
   */
  override fun getMutableConfig(): CaptureOptions {
    return payload as CaptureConfigBuilder
  }

  companion object {
    /**
     * Marked volatile, so a write is visible to other threads. defaultInstance below has no such
     * guarantee.
     */
    @JvmField
    @Volatile
    var sharedInstance: TypedHolder? = null

    @JvmField
    var defaultInstance: TypedHolder? = null
  }
}
