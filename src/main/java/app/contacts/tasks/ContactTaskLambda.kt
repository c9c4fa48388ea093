/*
 * Runs one of many coroutine bodies picked by the integer id, kept together in a single class. The
 * bodies cover raw contact and contact queries and batch writes through a ContentResolver, a
 * guarded preferences edit, repeating ticks for an AudioPlayer or AudioPlaylist, bitmap loading
 * and cropping, a biometric prompt bound to a Cipher, draining a channel into a block, and a final
 * bitmap transform. create copies the captured holder and argument into a fresh instance. invoke
 * builds that instance and starts invokeSuspend, which branches first on id and then on label.
 * Each body stores its resume point in label before a suspending call, so a later invokeSuspend
 * with that call's result carries on after it.
 */
package app.contacts.tasks

import J2.M_2
import K9.k_2
import K9.n_2
import L7.K3_2
import L7.L3_2
import N7.T6_2
import N7.s0_2
import N7.x5_2
import O7.P3_2
import O7.d4_2
import T0.D_2
import T0.P_2
import T0.j_2
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import androidx.biometric.BiometricPrompt
import be.x_2
import be.z_2
import de.m_2
import de.r_2
import e3.q_2
import flow.C_2
import expo.modules.audio.AudioPlayer
import expo.modules.audio.AudioPlaylist
import expo.modules.contacts.next.Contact
import expo.modules.contacts.next.ContactsNextModule
import expo.modules.contacts.next.domain.ContactRepository
import expo.modules.contacts.next.intents.ContactIntentDelegate
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import ge.o_2
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import javax.crypto.Cipher
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import uc.l_2

/**
 * Several suspend lambda bodies sharing one class: [id] selects the body and
 * [label] holds the point at which a suspended body resumes.
 */
class ContactTaskLambda : zc.h, (Any?, Any?) -> Any? {
    /**
     * Resume point of the running body: 0 on the first entry, then the value set just before each
     * suspending call. Any label a body does not handle throws "call to 'resume' before 'invoke'",
     * so a body can only be entered through create and invoke.
     */
    @JvmField
    var label: Int = 0

    /**
     * Selects the body in create and invokeSuspend. create rebuilds any id outside its listed
     * groups as 28, and invokeSuspend runs id 28 in its last branch, the awaited bitmap transform.
     */
    @JvmField
    val id: Int

    /**
     * First captured input, or, for the ids in create's second group, the value passed to create.
     * Several bodies also store a collector, block, scope or delegate here before suspending and
     * read it back on resume. Some set it to null once it is no longer needed.
     */
    @JvmField
    var holder: Any? = null

    /**
     * Second captured input, fixed for the life of the instance and copied unchanged by create
     * into every new instance.
     */
    @JvmField
    val argument: Any?

    constructor(holder: Any?, argument: Any?, continuation: Continuation<*>?, id: Int) : super(2, continuation) {
        // Keeps both captured values. create uses this form for ids whose holder is known when the
        // lambda is built, and for the id 28 fallback.
        this.id = id
        this.holder = holder
        this.argument = argument
    }

    /**
     * holder stays null here; create fills it with the invocation value for ids that take one, and
     * leaves it null for ids 15 and 17.
     */
    constructor(argument: Any?, continuation: Continuation<*>?, id: Int) : super(2, continuation) {
        this.id = id
        this.argument = argument
    }

    constructor(block: (Any?, Any?) -> Any?, source: T0.c_2, continuation: Continuation<*>?) : super(2, continuation) {
        // This form always runs body 13, which calls the stored block with the b field of source.
        this.id = 13
        this.holder = block
        this.argument = source
    }

    /**
     * Body for id 25: passes holder to the collector's h with this continuation and returns Unit,
     * whether h completes at once or the body is resumed at label 1.
     */
    private fun emitToCollector(result: Any?): Any? {
        val suspended = yc.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                P3_2.b(result)
                val value = holder
                val collector = argument as ee.h
                label = 1
                if (collector.h(value, this) === suspended) {
                    return suspended
                }
            }
            1 -> P3_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Body for id 26: calls x_2.h with 1000L, and only once that call is done, directly or through
     * a resume at label 1, logs the message and passes i3.b_2(7) to the argument's i.
     */
    private fun reportConstraintsNotMet(result: Any?): Any? {
        val suspended = yc.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                P3_2.b(result)
                label = 1
                if (x_2.h(1000L, this) === suspended) {
                    return suspended
                }
            }
            1 -> P3_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        q_2.d().a(
            i3.g_2.a,
            "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
        )
        (argument as de.q_2).i(i3.b_2(7))
        return Unit
    }

    /**
     * Body for id 27: adds a j3.a_2 listener built from the tracker and the holder scope to the
     * tracker's listener set, then passes the scope and an E6.c_2 built with 7, the tracker and
     * that listener to T6_2.a.
     */
    private fun trackConstraint(result: Any?): Any? {
        val suspended = yc.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                P3_2.b(result)
                val scope = holder as r_2
                val constraintTracker = argument as j3.b_2
                val listener = j3.a_2(constraintTracker, scope)
                val tracker = constraintTracker.a
                // Holding tracker.c makes the add, the size check, the initial read of e and the
                // call to the new listener one step, so a second listener added at the same time
                // cannot see e before it is set.
                synchronized(tracker.c) {
                    // add returns false for a listener already in the set, so a duplicate neither
                    // registers the receiver again nor gets the state again.
                    if (tracker.d.add(listener)) {
                        // The first listener reads the initial state and registers the receiver.
                        if (tracker.d.size == 1) {
                            tracker.e = tracker.b()
                            q_2.d().a(k3.e_2.a, tracker.javaClass.simpleName + ": initial state = " + tracker.e)
                            q_2.d().a(k3.d_2.a, tracker.javaClass.simpleName + ": registering receiver")
                            tracker.b.registerReceiver(tracker.f, tracker.a())
                        }
                        // Each newly added listener gets the current e at once, not only the first
                        // one.
                        listener.a(tracker.e)
                    }
                }
                label = 1
                if (T6_2.a(scope, E6.c_2(7, argument as j3.b_2, listener), this) === suspended) {
                    return suspended
                }
            }
            1 -> P3_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * Builds a fresh instance for the same id, with label 0. The groups differ only in the source
     * of holder: this instance's holder, the new value, the block form of the constructor, or null
     * for ids 15 and 17.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (id) {
            // These ids keep both captured values, and the value passed in is ignored.
            0, 1, 2, 3, 4, 5, 6, 7, 16, 19, 21, 22, 26 -> return ContactTaskLambda(holder, argument, completion, id)
            8, 9, 10, 11, 12, 14, 18, 20, 23, 24, 25, 27 -> {
                val lambda = ContactTaskLambda(argument, completion, id)
                // For these ids the invocation value, such as a scope or a collector, becomes
                // holder.
                lambda.holder = value
                return lambda
            }
            13 -> return ContactTaskLambda(holder as (Any?, Any?) -> Any?, argument as T0.c_2, completion)
            // Ids 15 and 17 start with a null holder; their bodies set it only while suspended.
            15, 17 -> return ContactTaskLambda(argument, completion, id)
            else -> return ContactTaskLambda(holder, argument, completion, 28)
        }
    }

    /**
     * Always runs a new instance from create, so this instance's label stays unchanged and the
     * same lambda can be invoked again.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = create(p1, p2 as Continuation<*>) as ContactTaskLambda
        return when (id) {
            // Bodies 8 and 9 loop with no exit. They return only the suspended marker or throw, so
            // invoke reports suspension whatever the first run returns.
            8, 9 -> {
                lambda.invokeSuspend(Unit)
                yc.a_2.COROUTINE_SUSPENDED
            }
            else -> lambda.invokeSuspend(Unit)
        }
    }

    /**
     * Runs the body for id from the current label. A body that returns the suspended marker is
     * later entered again with the result of the call it was waiting on.
     */
    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = yc.a_2.COROUTINE_SUSPENDED
        when (id) {
            0 -> {
                // Id 0: reads the contact_id column of RawContacts for the row whose _id equals
                // argument. A non-null string is wrapped in Ga.b_2, and a null becomes null.
                val contactId: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val resolver = holder as ContentResolver
                        val uri = ContactsContract.RawContacts.CONTENT_URI
                        label = 1
                        // The id goes in as a selection argument for the "_id = ?" clause. The
                        // read is done with CursorStringReader.instance.
                        contactId = L3_2.b(resolver, uri, "contact_id", CursorStringReader.instance, "_id = ?", arrayOf(argument as String), this)
                        if (contactId === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        P3_2.b(result)
                        // On resume, the value of the query arrives as result.
                        contactId = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val id = contactId as String?
                return if (id != null) Ga.b_2(id) else null
            }
            1 -> {
                // Id 1: calls M_2.b on holder and calls onDone once on each path that ends the
                // body: normal completion, a throw before suspending, or a failure delivered on
                // resume.
                val onDone = argument as () -> Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        try {
                            val source = holder as M_2
                            label = 1
                            if (M_2.b(source, this) === suspended) {
                                return suspended
                            }
                        } catch (e: Throwable) {
                            // onDone runs before the rethrow, so a failing M_2.b still triggers
                            // the callback.
                            onDone.invoke()
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            P3_2.b(result)
                        } catch (e: Throwable) {
                            onDone.invoke()
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                onDone.invoke()
                return Unit
            }
            2 -> {
                // Id 2: calls n_2.c on holder with argument and true and returns Unit once it is
                // done.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        if (n_2.c(holder as n_2, argument as String, true, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            3 -> {
                // Id 3: the configuration is passed to target.b.onConfigurationChanged only after
                // target.h.o has completed, so it is never passed before that call ends.
                val target = holder as n_2
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        if (target.h.o(this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                target.b.onConfigurationChanged(argument as Configuration)
                return Unit
            }
            4 -> {
                // Id 4: the return value of the block is the body's result. If the block suspends,
                // the value it resumes with comes back at label 1 and is returned unchanged.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val block = holder as (Any?, Any?) -> Any?
                        label = 1
                        return block(argument, this)
                    }
                    1 -> {
                        P3_2.b(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            5 -> {
                // Id 5: element is read from the ObjectRef when the body runs, not when the lambda
                // is created, so a change made to the ref before then is seen.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val block = holder as (Any?, Any?) -> Any?
                        val element = (argument as ObjectRef<*>).element
                        label = 1
                        return block(element, this)
                    }
                    1 -> {
                        P3_2.b(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            6 -> {
                // Id 6: the flag storage.b is true only while an edit runs. It is set before n is
                // called and reset to false on success and on any exception, including one
                // delivered on resume.
                val storage = holder as L8.c_2
                val editing = storage.b
                var edited: Any? = null
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        // A nested edit finds the flag already true and throws before storage is
                        // touched.
                        if (editing.get() == true) {
                            throw IllegalStateException("Don't call JavaDataStorage.edit() from within an existing edit() callback.\nThis causes deadlocks, and is generally indicative of a code smell.\nInstead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. ")
                        }
                        editing.set(true)
                        try {
                            val transform = argument as (Any?) -> Any?
                            label = 1
                            // The transform is wrapped in L8.b_2 and then X0.c_2 before n gets it.
                            // The value n returns, or the value resumed at label 1, is the body's
                            // result.
                            edited = storage.c.n(X0.c_2(L8.b_2(transform, null), null, 1), this)
                            if (edited === suspended) {
                                return suspended
                            }
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            P3_2.b(result)
                        } catch (e: Throwable) {
                            editing.set(false)
                            throw e
                        }
                        edited = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                editing.set(false)
                return edited
            }
            7 -> {
                // Id 7: reads one value from the storage's data with C_2.g and looks up the
                // argument key in its map a.
                val read: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val data = (holder as L8.c_2).c.getData()
                        label = 1
                        read = C_2.g(data, this)
                        if (read === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        P3_2.b(result)
                        read = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val preferences = read as X0.b_2?
                if (preferences != null) {
                    var value: Any? = preferences.a.get(argument as X0.d_2)
                    if (value is ByteArray) {
                        // Byte arrays are copied, so changing the returned array leaves the stored
                        // one as it was.
                        value = value.copyOf()
                    }
                    if (value != null) {
                        return value
                    }
                }
                // -1L is returned both when no preferences were read and when the key has no
                // value.
                return -1L
            }
            8 -> {
                // Id 8: passes Unit to collector.h, then loops without end, calling x_2.h with the
                // player's Z and passing Unit to the collector again.
                val collector: ee.h
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        collector = holder as ee.h
                        // The collector is stored in holder before each suspension, so the label 1
                        // and label 2 branches can read it back.
                        holder = collector
                        label = 1
                        if (collector.h(Unit, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        collector = holder as ee.h
                        P3_2.b(result)
                    }
                    // Label 2 resumes after x_2.h. The collector is called at once, then control
                    // enters the loop, which calls x_2.h again.
                    2 -> {
                        collector = holder as ee.h
                        P3_2.b(result)
                        holder = collector
                        label = 1
                        if (collector.h(Unit, this) === suspended) {
                            return suspended
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    // Z is read again on each pass, so a changed Z takes effect on the next round.
                    val interval = (argument as AudioPlayer).Z.toLong()
                    holder = collector
                    label = 2
                    if (x_2.h(interval, this) === suspended) {
                        return suspended
                    }
                    holder = collector
                    label = 1
                    if (collector.h(Unit, this) === suspended) {
                        return suspended
                    }
                }
            }
            9 -> {
                // Id 9: the same repeating sequence as id 8, timed by the Z of an AudioPlaylist
                // instead of an AudioPlayer.
                val collector: ee.h
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        collector = holder as ee.h
                        holder = collector
                        label = 1
                        if (collector.h(Unit, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        collector = holder as ee.h
                        P3_2.b(result)
                    }
                    2 -> {
                        collector = holder as ee.h
                        P3_2.b(result)
                        holder = collector
                        label = 1
                        if (collector.h(Unit, this) === suspended) {
                            return suspended
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    val interval = (argument as AudioPlaylist).Z.toLong()
                    holder = collector
                    label = 2
                    if (x_2.h(interval, this) === suspended) {
                        return suspended
                    }
                    holder = collector
                    label = 1
                    if (collector.h(Unit, this) === suspended) {
                        return suspended
                    }
                }
            }
            10 -> {
                // Id 10: crops only when x_2.r(scope) is true. It reports a missing source, and
                // reports any exception through R3.b_2.a with the caught failure.
                val task = argument as R3.b_2
                val failure: Exception
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val scope = holder as CoroutineScope
                        try {
                            if (x_2.r(scope)) {
                                // When both are set, uri X is used before the source Y.
                                val uri = task.X
                                val cropped: B4.c_2
                                if (uri != null) {
                                    cropped = R3.g_2.c(
                                        task.x, uri, task.Z, task.p0, task.q0, task.r0, task.s0, task.t0, task.u0,
                                        task.v0, task.w0, task.x0, task.y0
                                    )
                                } else {
                                    val source = task.Y
                                    // With neither uri nor Y, an R3.a_2 with all values null is
                                    // reported and the body ends without cropping.
                                    if (source == null) {
                                        label = 1
                                        if (R3.b_2.a(task, R3.a_2(null, null, null, 1), this) === suspended) {
                                            return suspended
                                        }
                                        return Unit
                                    }
                                    cropped = R3.g_2.e(source, task.Z, task.p0, task.s0, task.t0, task.u0, task.x0, task.y0)
                                }
                                // Both crop paths pass their bitmap through R3.g_2.u with v0, w0
                                // and z0. The k_2 task is then started on ie.d_2.X with the task,
                                // the new bitmap and the crop.
                                val bitmap = R3.g_2.u(cropped.y as Bitmap, task.v0, task.w0, task.z0)
                                x_2.s(scope, ie.d_2.X, null, k_2(task, bitmap, cropped, null, 4), 2)
                            }
                            return Unit
                        } catch (e: Exception) {
                            // Exceptions from either crop path, or from the empty report, fall
                            // through to the failure report below.
                            failure = e
                        }
                    }
                    1 -> {
                        try {
                            P3_2.b(result)
                            return Unit
                        } catch (e: Exception) {
                            failure = e
                        }
                    }
                    2 -> {
                        P3_2.b(result)
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Label 2 marks the failure report, so its resume only returns and the failure is
                // not reported twice.
                label = 2
                if (R3.b_2.a(task, R3.a_2(null, null, failure, 1), this) === suspended) {
                    return suspended
                }
                return Unit
            }
            11 -> {
                // Id 11: loads the bitmap at uri, applies its EXIF orientation and passes a
                // CropResultTask to x_2.C with o_2.a. Any exception passes a failed result
                // instead.
                val request = argument as R3.d_2
                val context = request.x
                val uri = request.y
                val failure: Exception
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val scope = holder as CoroutineScope
                        try {
                            // x_2.r(scope) is checked both before and after the load. When it is
                            // false at either point, Unit is returned and no result is passed on.
                            if (!x_2.r(scope)) {
                                return Unit
                            }
                            val loaded = R3.g_2.i(context, uri, request.X, request.Y)
                            if (!x_2.r(scope)) {
                                return Unit
                            }
                            val bitmap = loaded.y as Bitmap
                            // Missing or unreadable EXIF data is treated as no orientation.
                            val exif = try {
                                // use closes the stream after e1.g_2 reads it. A null stream or
                                // any throw leaves exif null, which means no rotation and no
                                // flips.
                                context.contentResolver.openInputStream(uri)?.use { e1.g_2(it) }
                            } catch (e: Throwable) {
                                null
                            }
                            // Example: orientation 6 gives 90 degrees with no flip, 5 gives 90
                            // with a horizontal flip, 7 gives 90 with a vertical flip, 3 gives
                            // 180, 2 and 4 give 0 with one flip each, and any other value gives 0
                            // and no flip.
                            val oriented = if (exif != null) {
                                val orientation = exif.g(1, "Orientation")
                                val degrees = when (orientation) {
                                    3 -> 180
                                    5, 6, 7 -> 90
                                    8 -> 270
                                    else -> 0
                                }
                                val flipHorizontally = orientation == 2 || orientation == 5
                                val flipVertically = orientation == 4 || orientation == 7
                                R3.e_2(bitmap, degrees, flipHorizontally, flipVertically)
                            } else {
                                R3.e_2(bitmap, 0, false, false)
                            }
                            // A successful result carries the oriented bitmap, loaded.x, the three
                            // values a, b and c of the oriented result, and a null error.
                            val cropResult = R3.c_2(uri, oriented.d as Bitmap, loaded.x, oriented.a, oriented.b, oriented.c, null)
                            label = 1
                            if (x_2.C(o_2.a, CropResultTask(request, cropResult, null, 4), this) === suspended) {
                                return suspended
                            }
                            return Unit
                        } catch (e: Exception) {
                            failure = e
                        }
                    }
                    1 -> {
                        try {
                            P3_2.b(result)
                            return Unit
                        } catch (e: Exception) {
                            failure = e
                        }
                    }
                    2 -> {
                        P3_2.b(result)
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A failed result has no bitmap, zeros, no flips and the caught exception.
                val cropResult = R3.c_2(uri, null, 0, 0, false, false, failure)
                label = 2
                if (x_2.C(o_2.a, CropResultTask(request, cropResult, null, 4), this) === suspended) {
                    return suspended
                }
                return Unit
            }
            12 -> {
                // Id 12: passes the argument list and the holder j_2 to s0_2.a and returns Unit.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        if (s0_2.a(argument as List<*>, holder as j_2, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            13 -> {
                // Id 13: holder is the block and argument the T0.c_2 from the block constructor.
                // The b field of the source is read when the body runs.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val block = holder as (Any?, Any?) -> Any?
                        val value = (argument as T0.c_2).b
                        label = 1
                        return block(value, this)
                    }
                    1 -> {
                        P3_2.b(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            14 -> {
                // Id 14: calls D_2.b with argument and holder and returns Unit.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        if (D_2.b(argument as D_2, holder as P_2, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            15 -> {
                // Id 15: receives elements from channel X one at a time and passes each to block
                // y. After each element the shared counter is decremented, and the body returns
                // Unit when it reaches zero.
                val source = argument as com.google.firebase.messaging.s_2
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        // The counter must be above zero on entry. A value of zero or less throws
                        // "Check failed." before anything is received.
                        if (((source.Y_3 as d3.h).y as AtomicInteger).get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    1 -> {
                        val block = holder as (Any?, Any?) -> Any?
                        P3_2.b(result)
                        // holder carried the block across the receive suspension. It is cleared
                        // before the block runs on the resumed element.
                        holder = null
                        label = 2
                        if (block(result, this) === suspended) {
                            return suspended
                        }
                        // Example: a counter of 2 handles two elements; the second decrement
                        // reaches 0 and the body returns Unit.
                        if (((source.Y_3 as d3.h).y as AtomicInteger).decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    2 -> {
                        P3_2.b(result)
                        if (((source.Y_3 as d3.h).y as AtomicInteger).decrementAndGet() == 0) {
                            return Unit
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                next@ while (true) {
                    // x_2.i is called with the scope's context at the start of each receive round.
                    x_2.i((source.x as CoroutineScope).coroutineContext)
                    val block = source.y as (Any?, Any?) -> Any?
                    val channel = source.X as de.e_2
                    holder = block
                    label = 1
                    // Receives the next element from the channel, suspending while it is empty.
                    val receivers = de.e_2.X as AtomicLongFieldUpdater<Any>
                    val receiveSegment = de.e_2.q0 as AtomicReferenceFieldUpdater<Any, Any?>
                    var segment = receiveSegment.get(channel) as m_2
                    while (!channel.v()) {
                        // Each attempt takes a new index from the receivers counter and splits it
                        // into a segment id and a cell. Example: if de.g_2.b were 32, index 70
                        // maps to segment 2, cell 6.
                        val index = receivers.getAndIncrement(channel)
                        val segmentSize = de.g_2.b
                        val segmentId = index / segmentSize
                        val cell = (index % segmentSize).toInt()
                        if (segment.c != segmentId) {
                            // When the held segment has another id, o is asked for the one with
                            // segmentId. A null restarts the attempt with a new index.
                            segment = channel.o(segmentId, segment) ?: continue
                        }
                        // G is first called with a null waiter. Its return value is either an
                        // element or one of the markers m, o and n, which pick the next step.
                        var received: Any? = channel.G(segment, cell, index, null)
                        // Marker m is not expected when no waiter was passed.
                        if (received === de.g_2.m) {
                            throw IllegalStateException("unexpected")
                        }
                        // On marker o this index yields nothing. segment.b runs only if the index
                        // is below channel.s(), and the next index is tried.
                        if (received !== de.g_2.o) {
                            if (received === de.g_2.n) {
                                // On marker n a waiter is built from this continuation, and G is
                                // called again for the same cell with that waiter.
                                val waiter = x_2.o(U6.a_2.b(this))
                                run resume@{
                                    try {
                                        var value: Any? = channel.G(segment, cell, index, waiter)
                                        if (value === de.g_2.m) {
                                            // With a waiter, marker m leads to waiter.b with the
                                            // segment and cell, and no value is handed over here.
                                            waiter.b(segment, cell)
                                            return@resume
                                        }
                                        if (value === de.g_2.o) {
                                            // The same rule as the outer loop applies here:
                                            // segment.b runs only for an index below channel.s().
                                            if (index < channel.s()) {
                                                segment.b()
                                            }
                                            var retrySegment = receiveSegment.get(channel) as m_2
                                            while (true) {
                                                if (channel.v()) {
                                                    // If channel.v() becomes true during the retry, the
                                                    // waiter resumes with P3_2.a of channel.q() and the
                                                    // attempt ends.
                                                    waiter.resumeWith(P3_2.a(channel.q()))
                                                    return@resume
                                                }
                                                val retryIndex = receivers.getAndIncrement(channel)
                                                val retrySize = de.g_2.b
                                                val retryId = retryIndex / retrySize
                                                val retryCell = (retryIndex % retrySize).toInt()
                                                val current: m_2 = if (retrySegment.c != retryId) {
                                                    channel.o(retryId, retrySegment) ?: continue
                                                } else {
                                                    retrySegment
                                                }
                                                value = channel.G(current, retryCell, retryIndex, waiter)
                                                if (value === de.g_2.m) {
                                                    waiter.b(current, retryCell)
                                                    return@resume
                                                }
                                                if (value === de.g_2.o) {
                                                    if (retryIndex < channel.s()) {
                                                        current.b()
                                                    }
                                                    retrySegment = current
                                                    continue
                                                }
                                                // Marker n is not expected once a waiter has been
                                                // passed.
                                                if (value === de.g_2.n) {
                                                    throw IllegalStateException("unexpected")
                                                }
                                                current.b()
                                                break
                                            }
                                        } else {
                                            segment.b()
                                        }
                                        // A value taken directly, in the first call or in a retry,
                                        // is handed to the waiter through g.
                                        waiter.g(value, null)
                                    } catch (e: Throwable) {
                                        // On any throw, waiter.B runs before the exception is
                                        // rethrown.
                                        waiter.B()
                                        throw e
                                    }
                                }
                                // The value from t is checked against the suspended marker before
                                // the block is called.
                                received = waiter.t()
                            } else {
                                segment.b()
                            }
                            if (received === suspended) {
                                return suspended
                            }
                            holder = null
                            label = 2
                            if (block(received, this) === suspended) {
                                return suspended
                            }
                            if (((source.Y_3 as d3.h).y as AtomicInteger).decrementAndGet() == 0) {
                                return Unit
                            }
                            // After each handled element that leaves the counter above zero, a new
                            // receive round starts.
                            continue@next
                        }
                        if (index < channel.s()) {
                            segment.b()
                        }
                    }
                    // The inner loop exits only once channel.v() is true, and then channel.q() is
                    // thrown.
                    throw channel.q()
                }
            }
            16 -> {
                // Id 16: shows a BiometricPrompt bound to a crypto object around the Cipher.
                // waiter is completed through the cc.d_2 callback, and a null result throws
                // cc.a_2.
                val authenticated: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val authenticator = holder as cc.e_2
                        val cipher = argument as Cipher
                        label = 1
                        val waiter = xc.h(U6.a_2.b(this))
                        val prompt = BiometricPrompt(authenticator.a, authenticator.b, cc.d_2(authenticator, waiter))
                        val promptInfo = authenticator.c
                        val cryptoObject = com.google.firebase.messaging.s_2(cipher)
                        if (promptInfo == null) {
                            throw IllegalArgumentException("PromptInfo cannot be null.")
                        }
                        var authenticators = promptInfo.y
                        // An authenticators value of 0 is replaced with 15 before the checks
                        // below.
                        if (authenticators == 0) {
                            authenticators = 15
                        }
                        // Example: when the low byte of authenticators equals 255, the request is
                        // refused before the prompt is shown.
                        if ((authenticators and 0xff) == 255) {
                            throw IllegalArgumentException("Crypto-based authentication is not supported for Class 2 (Weak) biometrics.")
                        }
                        // Below API 30, the request is refused whenever x5_2.a accepts the
                        // authenticators.
                        if (Build.VERSION.SDK_INT < 30 && x5_2.a(authenticators)) {
                            throw IllegalArgumentException("Crypto-based authentication is not supported for device credential prior to API 30.")
                        }
                        prompt.a(promptInfo, cryptoObject)
                        // All checks run before prompt.a, so an invalid setup throws without
                        // showing a prompt. waiter.b gives either the result or the suspended
                        // marker.
                        authenticated = waiter.b()
                        if (authenticated === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        P3_2.b(result)
                        authenticated = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                if (authenticated == null) {
                    throw cc.a_2("Couldn't get the authentication result")
                }
                return authenticated
            }
            17 -> {
                // Id 17: the delegate is read from contact.p0 before Contact.w0 suspends, and it
                // is kept in holder until the final call.
                val delegate: ContactIntentDelegate
                val contactUri: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val contact = argument as Contact
                        delegate = contact.p0
                        holder = delegate
                        label = 1
                        contactUri = Contact.w0(contact, this)
                        if (contactUri === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        delegate = holder as ContactIntentDelegate
                        P3_2.b(result)
                        contactUri = result
                    }
                    2 -> {
                        P3_2.b(result)
                        return result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Label 2 makes the value resumed from delegate.a.a the body's result, returned
                // unchanged.
                holder = null
                label = 2
                return delegate.a.a(Ia.c_2(contactUri as Uri), this)
            }
            18 -> {
                // Id 18: passes holder as vb.d_2 to the module's contactIntentDelegate and returns
                // Unit.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val delegate = (argument as ContactsNextModule).contactIntentDelegate
                        label = 1
                        if (delegate.a(holder as vb.d_2, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            19 -> {
                // Id 19: applies the single operation from holder's d as a batch under the
                // authority com.android.contacts. Ga.c_2 is built from K3_2.a of the results.
                val applied: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val operation = (holder as fa.a_2).d()
                        val resolver = (argument as ContactRepository).a
                        label = 1
                        applied = L3_2.c(resolver, "com.android.contacts", d4_2.c(operation), this)
                        if (applied === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        P3_2.b(result)
                        applied = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Ga.c_2(K3_2.a(applied as Array<ContentProviderResult>))
            }
            20 -> {
                // Id 20: queries only the _id column of Contacts and returns the number of rows.
                val scope: CoroutineScope
                val queried: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        scope = holder as CoroutineScope
                        val resolver = (argument as ContactRepository).a
                        holder = scope
                        label = 1
                        queried = L3_2.e(resolver, ContactsContract.Contacts.CONTENT_URI, arrayOf("_id"), null, null, this, 28)
                        if (queried === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        scope = holder as CoroutineScope
                        P3_2.b(result)
                        queried = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return (queried as Cursor).use { cursor ->
                    x_2.j(scope)
                    // x_2.j runs on the scope before the count is read, and use closes the cursor
                    // whether or not it throws.
                    cursor.count
                }
            }
            21 -> {
                // Id 21: inserts a raw contact and its data rows in one batch, then looks up the
                // contactId for the new raw contact id.
                val resolver = (argument as ContactRepository).a
                val contactId: Any? = when (label) {
                    0, 1 -> {
                        val inserted: Any?
                        if (label == 0) {
                            P3_2.b(result)
                            val request = holder as ga.c_2
                            val operations = d4_2.b()
                            // The raw contact insert goes first in the list, ahead of the entries'
                            // data operations, and takes starred from request.a.
                            val operation = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue("starred", request.a).build()
                            operations.add(operation)
                            val entries = request.b as Iterable<fa.g_2>
                            // l_2.k(entries, 10) only sizes the list. Every entry adds exactly one
                            // operation through e.
                            val dataOperations = ArrayList<Any?>(l_2.k(entries, 10))
                            for (entry in entries) {
                                dataOperations.add(entry.e())
                            }
                            operations.addAll(dataOperations)
                            val batch = d4_2.a(operations)
                            label = 1
                            inserted = L3_2.c(resolver, "com.android.contacts", batch, this)
                            if (inserted === suspended) {
                                return suspended
                            }
                        } else {
                            P3_2.b(result)
                            inserted = result
                        }
                        val rawContactId = K3_2.a(inserted as Array<ContentProviderResult>)
                        label = 2
                        // L3_2.a is called with the id from K3_2.a of the insert results. Its
                        // Ga.b_2 value, or the one resumed at label 2, gives the contactId.
                        val found = L3_2.a(resolver, rawContactId, this)
                        if (found === suspended) {
                            return suspended
                        }
                        (found as Ga.b_2?)?.a
                    }
                    2 -> {
                        P3_2.b(result)
                        (result as Ga.b_2?)?.a
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A null contactId, either from a null lookup or a null field a, throws ba.a_2.
                val id = contactId as String?
                if (id == null) {
                    throw ba.a_2("Could not find contactId based on rawContactId", null as Throwable?)
                }
                return Ga.b_2(id)
            }
            22 -> {
                // Id 22: applies the single operation from holder's g as a batch and returns true
                // once the call completes, without looking at the results.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val operation = (holder as fa.i).g()
                        val resolver = (argument as ContactRepository).a
                        label = 1
                        if (L3_2.c(resolver, "com.android.contacts", d4_2.c(operation), this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return true
            }
            23 -> {
                // Id 23: calls d on the argument with holder as r_2 and returns Unit.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        if ((argument as fe.d_2).d(holder as r_2, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            24 -> {
                // Id 24: passes the collector in holder to the argument's Y.b and returns Unit.
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        val collector = holder as ee.h
                        label = 1
                        if ((argument as fe.e_2).Y.b(collector, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> P3_2.b(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            25 -> return emitToCollector(result)
            26 -> return reportConstraintsNotMet(result)
            27 -> return trackConstraint(result)
            else -> {
                // Id 28 and every remapped id: calls e0 on holder, then returns a kb.h holding
                // either the error from that outcome or the transformed bitmap.
                val awaited: Any?
                when (label) {
                    0 -> {
                        P3_2.b(result)
                        label = 1
                        awaited = (holder as z_2).e0(this)
                        if (awaited === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        P3_2.b(result)
                        awaited = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val outcome = awaited as kb.h
                val transformer = argument as lb.b_2
                val error = outcome.b
                // An error already present is returned as it is, and the transformer is not
                // called.
                if (error != null) {
                    return kb.h(null, error)
                }
                return try {
                    // A missing value is turned into an exception here, so it takes the same
                    // mapping as a throw from transformer.n.
                    val bitmap = outcome.a ?: throw IllegalArgumentException("The result doesn't have a value or error")
                    kb.h(transformer.n(bitmap), null)
                } catch (e: Throwable) {
                    // A CodedException passes through unchanged. ab.f_2 becomes
                    // ERR_UNSPECIFIED_ANDROID_EXCEPTION with its message and cause, and anything
                    // else is wrapped in UnexpectedException.
                    val codedError: CodedException = when (e) {
                        is CodedException -> e
                        is ab.f_2 -> CodedException("ERR_UNSPECIFIED_ANDROID_EXCEPTION", e.message, e.cause)
                        else -> UnexpectedException(e)
                    }
                    kb.h(null, codedError)
                }
            }
        }
    }
}
