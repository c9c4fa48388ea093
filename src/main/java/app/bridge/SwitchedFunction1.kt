/*
 * Holds fourteen one-argument callback bodies behind a single Function1 type and picks one by
 * caseIndex: values 0 through 12 select explicit branches, and any other value falls through to
 * the override-conflict report. Each branch casts the receiver and argument captured at
 * construction, and the per-call p1, to the types it expects. A wrong pairing therefore fails with
 * a ClassCastException only when invoke runs. The branches cover event fan-out, barcode and
 * request callbacks, font registration, listener and future cleanup, and several class, member,
 * annotation and qualifier lookups. No branch keeps state of its own; every effect lands on the
 * objects passed in.
 */
package app.bridge

import android.graphics.Typeface
import android.net.Uri
import annotationargs.AnnotationArguments
import annotationargs.Applicability
import annotations.AnnotationEntry
import app.compat.ApiCompat
import app.errors.PlatformException
import app.failures.ModuleFailure
import app.fetch.CodedFailure
import app.fetch.RequestState
import app.fonts.FontFamily
import app.fonts.FontRegistry
import app.listeners.Listener
import app.listeners.ListenerHandle
import app.listeners.Registration
import app.stopping.StopFault
import app.work.ListenerStopper
import barcode.DetectedBarcode
import binaryclasses.BinaryClass
import builtins.BuiltInNames
import builtins.BuiltIns
import com.facebook.imagepipeline.producers.S_2
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.messaging.s_2
import descriptors.CallableEntry
import descriptors.ClassEntry
import descriptors.SourceElements
import descriptorutils.DescriptorNames
import deserialization.AnnotationsLoader
import deserialization.DeserializationComponents
import deserialized.DeserializedClassEntry
import deserialized.LoadedAnnotations
import expo.modules.camera.CameraViewModule
import expo.modules.fetch.NativeRequest
import expo.modules.font.FontLoaderModule
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import headers.HeaderKind
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javamembers.ClassLookupRequest
import javamembers.JavaAnnotationEntry
import javamembers.JavaClassMembers
import javamembers.JavaPackageMembers
import javamembers.LazyJavaClassEntry
import javamembers.LookupFound
import javamembers.LookupNotFound
import javamembers.LookupSynthetic
import javamembers.MembersLambda
import javaresolve.JavaResolverComponents
import kotlin.jvm.internal.Ref
import lookup.ClassLookupResult
import lookup.LazyAnnotations
import members.AccessorMember
import members.EnumEntryClasses
import metadata.MetadataVersion
import names.ClassIdentifier
import names.Identifier
import overriding.OverrideReporter
import protos.EnumEntryProto
import qualifiers.QualifierScope
import resolution.ResolverContext
import runtimeclasses.JavaFieldEntry
import runtimeclasses.ReflectClassIds
import runtimeclasses.ReflectJavaClass
import storage.LazyValue
import storage.LockedStorage
import support.BarcodeMapping
import support.BinaryClasses
import support.ClassLoading
import typequalifiers.IndexedQualifiers
import typequalifiers.TypeQualifiers
import typequalifiers.TypeWithQualifiers
import typesimpl.ResolvedType

/**
 * caseIndex, receiver and argument never change after construction, so one instance runs the same
 * branch with the same captured pair on every call.
 */
class SwitchedFunction1(
    val caseIndex: Int,
    val receiver: Any?,
    val argument: Any?,
) : Function1<Any?, Any?> {

    /**
     * Side-effect branches return Unit; lookup branches return the value they found, or null or a
     * fallback; case 9 returns a Boolean.
     */
    override operator fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val eventArgs = p1 as Array<Any?>
                // p1 must be an array whose first element is the event name; any later elements
                // are ignored, and an empty array throws.
                val eventName = eventArgs[0] as String
                val recv = receiver as ActivityEventInvoker
                // Every handler receives the event with argument as the target, and each handler
                // checks that target against its own owner by identity, so only handlers
                // registered for that object react.
                for (notifier in recv.handlers) {
                    notifier.dispatchEvent(argument as EventOwner, eventName)
                }
                return Unit
            }
            1 -> {
                val provider = receiver as s_2
                val owner = argument as DeserializedClassEntry
                val ownerContext = owner.context
                val name = p1 as Identifier
                // The name is looked up in the provider's map; a name that is not there yields
                // null rather than an error.
                val proto = (provider.x as LinkedHashMap<Any?, Any?>)[name] as EnumEntryProto?
                return if (proto != null) {
                    // Annotations for the new entry class come through a LoadedAnnotations built
                    // from an AnnotationsLoader that holds both the owner and the matching proto.
                    EnumEntryClasses.create(
                        (ownerContext.components as DeserializationComponents).storageManager,
                        owner,
                        name,
                        provider.X as LazyValue,
                        LoadedAnnotations(
                            (ownerContext.components as DeserializationComponents).storageManager,
                            AnnotationsLoader(1, owner, proto),
                        ),
                        SourceElements.NONE,
                    )
                } else {
                    null
                }
            }
            2 -> {
                val barcode = p1 as DetectedBarcode
                // The barcode is converted once, and that result feeds the event body, which goes
                // out before the promise call below.
                val result = BarcodeMapping.toResult(barcode, null)
                (receiver as CameraViewModule).sendEvent("onModernBarcodeScanned", BarcodeMapping.toEventBody(result))
                (argument as Promise).f()
                return Unit
            }
            3 -> {
                val state = p1 as RequestState
                val promise = receiver as Promise
                // States other than RESPONSE_RECEIVED and ERROR_RECEIVED fall through both checks
                // and leave the promise untouched.
                if (state == RequestState.RESPONSE_RECEIVED) {
                    promise.f()
                } else if (state == RequestState.ERROR_RECEIVED) {
                    val error = (argument as NativeRequest).X.r0
                    promise.g(
                        if (error != null) {
                            // A CodedException passes through unchanged; a PlatformException is
                            // rewrapped under "ERR_UNSPECIFIED_ANDROID_EXCEPTION" with its message
                            // and cause kept; any other throwable is wrapped in
                            // UnexpectedException; a missing error becomes CodedFailure(0).
                            if (error is CodedException) {
                                error
                            } else if (error is PlatformException) {
                                CodedException("ERR_UNSPECIFIED_ANDROID_EXCEPTION", error.message, error.cause)
                            } else {
                                UnexpectedException(error)
                            }
                        } else {
                            CodedFailure(0)
                        }
                    )
                }
                return Unit
            }
            4 -> {
                // p1 may be null; only a StopFault triggers stop with its reason, and every other
                // value, null included, goes straight to the cancel below.
                val throwable = p1 as Throwable?
                if (throwable is StopFault) {
                    (receiver as ListenerStopper).stop(throwable.reason)
                }
                val recv = argument as ListenableFuture<*>
                // The future is cancelled in every case, and the false flag asks the future not to
                // interrupt a task that is already running.
                recv.cancel(false)
                return Unit
            }
            5 -> {
                val fontArgs = p1 as Array<Any?>
                val familyArg = fontArgs[0]
                // fontArgs[0] holds the family name and fontArgs[1] the local URI; both are cast
                // to String, so a non-string value throws.
                val localUri = fontArgs[1] as String
                val fontFamilyName = familyArg as String
                // Without a context the branch throws ModuleFailure(7) before touching any file or
                // registry.
                val context = (receiver as FontLoaderModule).appContext.b.f() ?: throw ModuleFailure(7)
                val typeface: Typeface
                if (localUri.startsWith("asset://")) {
                    typeface = Typeface.createFromAsset(context.assets, localUri.substring(9))
                } else {
                    // A URI with no path part, which Uri.parse allows, is reported as a missing
                    // file.
                    val path = Uri.parse(localUri).path
                        ?: throw CodedFailure("File '$localUri' doesn't exist", null)
                    val file = File(path)
                    // File.length() also returns 0 for a file that does not exist, so a missing
                    // file and an empty one both end up here.
                    if (file.length() == 0L) {
                        throw CodedException(
                            "Font file for $fontFamilyName is empty. Make sure the local file path is correctly populated.",
                            null,
                        )
                    }
                    typeface = Typeface.createFromFile(file)
                }
                val families = FontRegistry.instance.families
                // A family is created and stored the first time its name is loaded; later loads
                // reuse that entry.
                var family = families[fontFamilyName]
                if (family == null) {
                    family = FontFamily()
                    families[fontFamilyName] = family
                }
                (family as FontFamily).styles.put(0, typeface)
                val loadedFonts = argument as Ref.ObjectRef<Any?>
                // Passing the names through a mutable set removes duplicates while keeping the
                // insertion order, so ["A", "B"] plus "A" stays ["A", "B"] and ["A"] plus "C"
                // becomes ["A", "C"].
                val names = (loadedFonts.element as Iterable<Any?>).toMutableSet()
                names.add(fontFamilyName)
                loadedFonts.element = names.toList()
                return Unit
            }
            6 -> {
                val members = receiver as JavaClassMembers
                val context = argument as ResolverContext
                val name = p1 as Identifier
                val innerNames = members.innerClassNames
                val ownerClass = members.ownerClass
                var result: ClassEntry? = null
                // Sources are checked in a fixed order: declared inner classes, then generated
                // nested names, then enum entry fields; the first whose name set or map contains
                // the name decides the result.
                if ((innerNames.invoke() as Set<Any?>).contains(name)) {
                    val finder = (context.components as JavaResolverComponents).classFinder
                    // The !! throws a NullPointerException if the owner class has no class id.
                    val classId = DescriptorNames.classIdOf(ownerClass)!!
                    val nestedId = classId.nested(name)
                    val packageName = nestedId.packageName
                    // The binary name is built from the relative name with dots turned into '$'
                    // and the package prefixed unless the package is root, so "Inner" in
                    // "a.b.Outer" loads "a.b.Outer$Inner".
                    val relative = nestedId.relativeName.unsafe.text.replace('.', '$')
                    val klass = ClassLoading.tryLoad(
                        if (!packageName.unsafe.isRoot()) packageName.unsafe.text + "." + relative else relative,
                        finder.classLoader as ClassLoader,
                    )
                    // If loading fails, result stays null and the caller sees no such class.
                    val javaClass = if (klass != null) ReflectJavaClass(klass) else null
                    if (javaClass != null) {
                        result = LazyJavaClassEntry(context, ownerClass, javaClass, null)
                    }
                } else if ((members.generatedNestedNames.invoke() as Set<Any?>).contains(name)) {
                    // No synthetic nested classes are contributed, so the list stays empty.
                    val generated = buildList<ClassEntry> { }
                    // No generated classes gives null, exactly one is returned, and two or more
                    // with the same name throw.
                    when (generated.size) {
                        0 -> {}
                        1 -> result = generated.single()
                        else -> throw IllegalStateException("Multiple classes with same name are generated: $generated")
                    }
                } else {
                    // If the name is not an enum entry field either, result stays null.
                    val field = (members.enumEntryIndex.invoke() as Map<Any?, Any?>)[name] as JavaFieldEntry?
                    if (field != null) {
                        val components = context.components as JavaResolverComponents
                        val storage = components.storage
                        val lambda = MembersLambda(members, 2)
                        val lockedStorage = storage as LockedStorage
                        // The entry's member names come from a LazyValue over the resolver's
                        // locked storage rather than being computed here.
                        val lazyNames = LazyValue(lockedStorage, lambda)
                        // Annotations and the source element both come from the enum field itself.
                        result = EnumEntryClasses.create(
                            components.storage,
                            members.ownerClass,
                            name,
                            lazyNames,
                            LazyAnnotations.of(context, field),
                            components.sourceElementFactory.sourceOf(field),
                        )
                    }
                }
                return result
            }
            7 -> {
                val accessor = receiver as AccessorMember
                val members = argument as JavaClassMembers
                val accessorName = p1 as Identifier
                // A name equal to the accessor's own returns just that accessor; any other name
                // returns the class's functions followed by the supertypes' functions, with no
                // duplicates removed.
                return if (accessor.name == accessorName) {
                    listOf(accessor)
                } else {
                    members.functionsNamed(accessorName) + members.supertypeFunctionsNamed(accessorName)
                }
            }
            8 -> {
                val packageMembers = receiver as JavaPackageMembers
                val outerContext = packageMembers.outerContext
                val context = argument as ResolverContext
                val components = context.components as JavaResolverComponents
                val request = p1 as ClassLookupRequest
                val packageEntry = packageMembers.packageEntry
                val classId = ClassIdentifier(packageEntry.fqName, request.name)
                // javaClass is a var because the not-found fallback below may still load it when
                // the request did not carry one.
                var javaClass = request.javaClass
                val found: S_2?
                if (javaClass != null) {
                    val kotlinClassFinder = components.kotlinClassFinder
                    (outerContext.components as JavaResolverComponents).binaryResolver.components().configuration
                    val fqName = javaClass.fqName()
                    found = if (fqName != null) {
                        val className: String? = fqName.unsafe.text
                        val klass = if (className != null) {
                            ClassLoading.tryLoad(className, kotlinClassFinder.y as ClassLoader)
                        } else {
                            null
                        }
                        val binaryClass = if (klass != null) BinaryClasses.create(klass) else null
                        // A failed load or a missing name leaves found null, which skips straight
                        // to the Java fallback below.
                        if (binaryClass != null) S_2(15, binaryClass) else null
                    } else {
                        null
                    }
                } else {
                    val kotlinClassFinder = components.kotlinClassFinder
                    (outerContext.components as JavaResolverComponents).binaryResolver.components().configuration
                    found = kotlinClassFinder.V(classId, MetadataVersion.CURRENT)
                }
                val binaryClass = if (found != null) found.y as BinaryClass? else null
                val binaryId = if (binaryClass != null) ReflectClassIds.classIdOf(binaryClass.klass) else null
                var result: ClassEntry? = null
                // A binary class that is nested or local is skipped, and result stays null; the
                // lookup only continues for a top-level binary class or when none was found.
                if (binaryId == null || !binaryId.isNested() && !binaryId.isLocal) {
                    var lookup: ClassLookupResult = LookupNotFound
                    if (binaryClass != null) {
                        // Only a CLASS header is deserialized; any other kind marks the lookup
                        // synthetic, which returns null and skips the Java fallback.
                        if (binaryClass.header.kind as HeaderKind == HeaderKind.CLASS) {
                            val resolver = (outerContext.components as JavaResolverComponents).binaryResolver
                            val classData = resolver.readClassData(binaryClass)
                            // Missing class data or a failed deserialization leaves LookupNotFound
                            // in place, so the branch falls back to Java class loading.
                            val classEntry = if (classData == null) {
                                null
                            } else {
                                resolver.components().classDeserializer
                                    .deserialize(ReflectClassIds.classIdOf(binaryClass.klass), classData)
                            }
                            if (classEntry != null) {
                                lookup = LookupFound(classEntry)
                            }
                        } else {
                            lookup = LookupSynthetic
                        }
                    }
                    when (lookup) {
                        is LookupFound -> result = lookup.classEntry
                        is LookupSynthetic -> {}
                        is LookupNotFound -> {
                            // The class is loaded here only when the request did not already
                            // supply a Java class.
                            if (javaClass == null) {
                                val finder = components.classFinder
                                val relative = classId.relativeName.unsafe.text.replace('.', '$')
                                val packageName = classId.packageName
                                val klass = ClassLoading.tryLoad(
                                    if (!packageName.unsafe.isRoot()) packageName.unsafe.text + "." + relative else relative,
                                    finder.classLoader as ClassLoader,
                                )
                                javaClass = if (klass != null) ReflectJavaClass(klass) else null
                            }
                            if (javaClass != null) {
                                val fqName = javaClass.fqName()
                                // The Java class is accepted only if it sits directly in this
                                // package: for package "a.b", "a.b.C" is accepted but "a.b.D.C" is
                                // not.
                                if (fqName != null && !fqName.unsafe.isRoot() && fqName.parent() == packageEntry.fqName) {
                                    result = LazyJavaClassEntry(context, packageEntry, javaClass, null)
                                }
                            }
                        }
                    }
                }
                return result
            }
            9 -> {
                val scope = receiver as QualifierScope
                val typeWithQualifiers = argument as TypeWithQualifiers
                val type = typeWithQualifiers.type
                val annotation = p1 as AnnotationEntry
                // The first check applies to Java annotations only: use on type use, or a scope of
                // type parameter bounds, accepts the annotation at once.
                if (annotation is JavaAnnotationEntry) {
                    if (annotation.appliesToTypeUse ||
                        scope.applicability as Applicability == Applicability.TYPE_PARAMETER_BOUNDS
                    ) {
                        return true
                    }
                }
                if (type != null) {
                    val resolved = type as ResolvedType
                    val classifier = resolved.typeConstructor().declaration()
                    // Only a type whose classifier is a primitive reaches the TARGET check; any
                    // other type, or a null type, returns false.
                    if (classifier != null && BuiltIns.primitiveTypeOf(classifier) != null) {
                        val target = AnnotationArguments.find(annotation, BuiltInNames.TARGET)
                        if (target != null) {
                            val targetNames = AnnotationArguments.enumNames(target, false)
                            if (!targetNames.isEmpty()) {
                                // For a primitive type, a TARGET that lists "TYPE" accepts the
                                // annotation; a missing or empty TARGET falls through to false.
                                return targetNames.any { (it as String) == "TYPE" }
                            }
                        }
                    }
                }
                return false
            }
            10 -> {
                val indexed = receiver as IndexedQualifiers?
                val computed = argument as Array<TypeQualifiers>
                val index = (p1 as Number).toInt()
                // A non-null entry in the explicit index takes priority over the computed array.
                if (indexed != null) {
                    val qualifiers = indexed.byIndex[index] as TypeQualifiers?
                    if (qualifiers != null) {
                        return qualifiers
                    }
                }
                // An index outside the computed array yields NONE; with three computed entries,
                // index 5 or -1 gives NONE.
                return if (index >= 0 && index < computed.size) computed[index] else TypeQualifiers.NONE
            }
            11 -> {
                val recv = receiver as ApiCompat
                val registration = argument as Registration
                // The registration captured at construction is unregistered; p1 is ignored.
                recv.unregister(registration)
                return Unit
            }
            12 -> {
                val handle = receiver as ListenerHandle
                val listener = argument as Listener
                (handle.registry.listeners as CopyOnWriteArrayList<Any?>).remove(listener)
                return Unit
            }
            else -> {
                val second = p1 as CallableEntry
                val reporter = receiver as OverrideReporter
                val first = argument as CallableEntry
                // The captured argument is passed as the first entry and p1 as the second, so
                // swapping them changes which entry the report names first.
                reporter.reportConflict(first, second)
                return Unit
            }
        }
    }
}
