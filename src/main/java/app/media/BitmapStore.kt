package app.media

import D2.v_2
import D3.y_2
import E1.k_2
import N0.n_2
import android.content.ContentResolver
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.media3.common.Format
import c5.o_2
import com.facebook.soloader.z_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import k1.v0_2
import k1.y0_2
import kotlinx.coroutines.coroutineScope
import app.tasks3.F_2
import app.tasks3.G_2
import app.tasks3.e_2
import ob.g_2
import s.s0_2
import u1.O_2
import u1.r_2
import u3.h

/**
 * Holds a single untyped pair of fields, data and size, that each group of methods reads as a
 * different thing: an apk path ring, a held bitmap reference with its index, a growable LongArray,
 * a byte-buffer pool with chunk size, a codec mode flag, a varint buffer with byte count, or a
 * compress format with quality. The constructor chosen sets data to the matching runtime type, and
 * calling a method of another group fails its cast with ClassCastException.
 */
class BitmapStore : A4.b_2, k_2, I3.a_2<Bitmap, ByteArray>, W6.b_2, n_2, g_2, y0_2 {

    /**
     * Its runtime type is fixed by the constructor and later replaced only by methods of the same
     * group.
     */
    @JvmField
    var data: Any? = null

    /**
     * Serves as counter, stored index, chunk size, mode, quality or cursor, depending on the group
     * in use.
     */
    @JvmField
    var size: Int = 0

    constructor()

    @Synchronized
    fun recordApkPath(apkPath: String): Boolean {
        for (recordedPath in data as Array<String?>) {
            if (apkPath == recordedPath) {
                return false
            }
        }
        val message = StringBuilder()
        message.append("Recording new base apk path: ").append(apkPath).append("\n")
        // Appended before storing, so the log lists only paths recorded earlier.
        appendRecordedPaths(message)
        Log.w("SoLoader", message.toString())
        (data as Array<String?>)[size % (data as Array<String?>).size] = apkPath
        // Counts every recording, so it keeps growing past the array length and is always reduced
        // modulo the length when indexing.
        size += 1
        return true
    }

    @Synchronized
    fun appendRecordedPaths(result: StringBuilder) {
        result.append("Previously recorded ").append(size).append(" base apk paths.")
        if (size > 0) {
            result.append(" Most recent ones:")
        }
        for (i in (data as Array<String?>).indices) {
            val index = size - i - 1
            if (index >= 0) {
                val recordedPath = (data as Array<String?>)[index % (data as Array<String?>).size]
                val exists = File(recordedPath!!).exists()
                result.append("\n").append(recordedPath).append(" (").append(if (exists) "exists" else "does not exist").append(")")
            }
        }
    }

    @Synchronized
    override fun c(index: Int): Boolean {
        return index == size && f4.b_2.O(data as f4.b_2<*>?)
    }

    @Synchronized
    override fun p(index: Int): f4.b_2<Bitmap>? {
        return if (size == index) f4.b_2.t(data as f4.b_2<Bitmap>?) else null
    }

    @Synchronized
    override fun h(index: Int, bitmapReference: f4.b_2<Bitmap>) {
        if (data != null && bitmapReference.x().equals((data as f4.b_2<Bitmap>?)?.x())) {
            return
        }
        f4.b_2.v(data as f4.b_2<*>?)
        data = bitmapReference.k()
        size = index
    }

    @Synchronized
    override fun clear() {
        clearBitmap()
    }

    @Synchronized
    override fun n(): f4.b_2<Bitmap>? {
        try {
            return f4.b_2.t(data as f4.b_2<Bitmap>?)
        } finally {
            clearBitmap()
        }
    }

    @Synchronized
    override fun l(): f4.b_2<Bitmap>? {
        return f4.b_2.t(data as f4.b_2<Bitmap>?)
    }

    @Synchronized
    fun clearBitmap() {
        f4.b_2.v(data as f4.b_2<*>?)
        data = null
        size = -1
    }

    /**
     * Intentionally empty.
     */
    override fun i(index: Int, bitmapReference: f4.b_2<Bitmap>) {
    }

    @Throws(IOException::class)
    fun copyStream(src: InputStream, dst: OutputStream) {
        val byteArrayPool = data as o_2
        val chunkSize = size
        val buffer = byteArrayPool.get(chunkSize) as ByteArray
        try {
            var bytesRead: Int
            while (src.read(buffer, 0, chunkSize).also { bytesRead = it } != -1) {
                dst.write(buffer, 0, bytesRead)
            }
        } finally {
            byteArrayPool.b(buffer)
        }
    }

    /**
     * The Int argument becomes size and the other argument becomes data.
     */
    constructor(data: Int, type: Any?) {
        this.data = type
        this.size = data
    }

    constructor(color: Any?) {
        this.data = color
        this.size = 0
    }

    constructor(value: r7.a_2, capacity: Int) {
        v7.v_2.f(value)
        data = value
        size = capacity
    }

    // The type tag selects the backing storage of this instance.
    constructor(type: Int, flag: Byte) {
        // Type 7 feeds recordApkPath, 12 feeds readVarLong, 13 feeds the LongArray methods, 17
        // feeds appendFrame, and any other tag sets up JPEG at quality 100 for x.
        when (type) {
            7 -> {
                data = arrayOfNulls<String>(5)
                size = 0
            }
            12 -> data = n1.z_2(8)
            13 -> data = LongArray(32)
            17 -> data = arrayOfNulls<Any>(256)
            else -> {
                data = Bitmap.CompressFormat.JPEG
                size = 100
            }
        }
    }

    constructor(capacity: Int, type: Int) {
        when (type) {
            13 -> data = LongArray(capacity)
            else -> size = capacity
        }
    }

    /**
     * The delegated call leaves size equal to value; data is then replaced by owner.
     */
    constructor(owner: J2.r_2, value: Int) : this(value, 4) {
        data = owner
    }

    /**
     * Only compares the cursor in size with the list length; nothing shown advances the cursor.
     */
    fun hasNext(): Boolean {
        return size < (data as ArrayList<*>).size
    }

    fun dispatch(sample: T2.c_2, trackId: Int, categories: Int) {
        (data as J2.r_2).i(M2.a_2(sample), trackId, categories)
    }

    /**
     * Doubles the array when full, so a 32-slot array grows to 64 on the 33rd value.
     */
    fun appendLong(value: Long) {
        if (size == (data as LongArray).size) {
            data = (data as LongArray).copyOf(size * 2)
        }
        (data as LongArray)[size++] = value
    }

    fun getValue(i: Int): Long {
        // Checks against size, not the array length, so spare capacity past size is never read.
        if (i < 0 || i >= size) {
            throw IndexOutOfBoundsException("Invalid index " + i + ", size is " + size)
        }
        return (data as LongArray)[i]
    }

    /**
     * Grows to the larger of the needed size and double the length: with 32 slots, size 30 and 10
     * new values, 40 is needed and the array becomes 64.
     */
    fun addAll(values: LongArray) {
        val requiredSize = size + values.size
        if (requiredSize > (data as LongArray).size) {
            data = (data as LongArray).copyOf(requiredSize.coerceAtLeast((data as LongArray).size * 2))
        }
        System.arraycopy(values, 0, (data as LongArray), size, values.size)
        size = requiredSize
    }

    override fun g(view: View): Boolean {
        (data as BottomSheetBehavior<*>).B(size)
        return true
    }

    /**
     * Marks input size as ended under the compositor lock, then sets g only if every input in f
     * has its b flag set.
     */
    override fun E() {
        val graph = data as O_2
        val inputIndex = size
        val compositor = graph.p
        synchronized(compositor) {
            // These two checks receive whether inputIndex is a key of f and whether o has been set
            // to something other than -1.
            n1.b_2.l(G_2.k(compositor.f, inputIndex))
            var allInputsEnded = false
            n1.b_2.l(compositor.o != -1)
            (compositor.f.get(inputIndex) as r_2).b = true
            var i = 0
            while (true) {
                if (i >= compositor.f.size()) {
                    allInputsEnded = true
                    break
                }
                if (!(compositor.f.valueAt(i) as r_2).b) {
                    break
                }
                i++
            }
            compositor.g = allInputsEnded
            // When the queue of input o is empty, o's own end calls d, and if every input has
            // ended a.i runs and the method returns early.
            if ((compositor.f.get(compositor.o) as r_2).a.isEmpty()) {
                if (inputIndex == compositor.o) {
                    compositor.d()
                }
                if (allInputsEnded) {
                    compositor.a.i()
                    return
                }
            }
            // A non-o input whose queue holds exactly one item schedules u1.n_2 through e.
            if (inputIndex != compositor.o && (compositor.f.get(inputIndex) as r_2).a.size == 1) {
                compositor.e.l(u1.n_2(compositor, 2), true)
            }
        }
    }

    /**
     * Loads the bitmap from uri, writes it to file as PNG for a png extension in any case and as
     * JPEG otherwise, both at quality 100, then copies the file's bytes back to uri; if the
     * resolver gives no output stream, that copy is skipped.
     */
    override suspend fun d(uri: Uri, file: File, resolver: ContentResolver): ob.b_2 {
        val bitmap = loadBitmap(uri)
        val format = if (file.extension.equals("png", ignoreCase = true)) {
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }
        coroutineScope {
            file.outputStream().use { bitmap.compress(format, 100, it) }
        }
        coroutineScope {
            resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { it.copyTo(output) }
            }
        }
        return ob.b_2(file, bitmap, this, bitmap.width, bitmap.height)
    }

    suspend fun loadBitmap(uri: Uri): Bitmap {
        return coroutineScope {
            (data as Context).contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        }
    }

    @Throws(IOException::class)
    override fun t(configuration: s0_2): E1.l_2 {
        val apiLevel = Build.VERSION.SDK_INT
        val asyncMode = size
        if (asyncMode == 1 || asyncMode == 0 && (apiLevel >= 31 || isTvScreen())) {
            val trackType = k1.O_2.i((configuration.X as Format).n)
            e_2.i("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + G_2.C(trackType))
            return v_2(12, E1.c_2(trackType, 0), E1.c_2(trackType, 1)).t(configuration)
        }
        return n5.o_2().t(configuration)
    }

    private fun isTvScreen(): Boolean {
        // A null context makes this return false.
        val context = data as Context?
        return context != null && context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")
    }

    override fun a(payload: v0_2) {
        val graph = data as O_2
        graph.f.execute(F_2(21, graph, payload))
    }

    // The first byte's leading set bit tells how many further bytes follow.
    fun readVarLong(inputStream: R1.l_2): Long {
        // A zero first byte returns Long.MIN_VALUE without advancing size; for example 0x81 gives
        // no extra bytes and value 1, while 0x40 gives one extra byte and value 0 shifted by 8
        // plus that byte; a first byte of 1 needs all 8 bytes, matching the 8-byte buffer of type
        // 12.
        val buffer = data as n1.z_2
        inputStream.l(buffer.a, 0, 1, false)
        val firstByte = buffer.a[0].toInt() and 255
        if (firstByte == 0) {
            return Long.MIN_VALUE
        }
        var bitMask = 128
        var extraBytesCount = 0
        while (firstByte and bitMask == 0) {
            bitMask = bitMask shr 1
            extraBytesCount++
        }
        var value = firstByte and (bitMask.inv())
        inputStream.l(buffer.a, 1, extraBytesCount, false)
        for (i in 1..extraBytesCount) {
            value = (value shl 8) + (buffer.a[i].toInt() and 255)
        }
        // Accumulates the total bytes consumed across calls.
        size += extraBytesCount + 1
        return value.toLong()
    }

    override fun x(resource: w3.x_2<Bitmap>, options: h): w3.x_2<ByteArray> {
        val output = ByteArrayOutputStream()
        val bitmap = resource.get() as Bitmap
        // Uses data as the format and size as the quality; the default constructor gives JPEG at
        // 100, and the resource is recycled only after its bytes are taken.
        bitmap.compress(data as Bitmap.CompressFormat, size, output)
        resource.recycle()
        return y_2(output.toByteArray())
    }

    fun appendFrame(item: p0.b_2) {
        // Items past the array length are dropped without error, so type 17 keeps at most 256.
        if (size < (data as Array<*>).size) {
            (data as Array<Any?>)[size] = item
            size += 1
        }
    }

    override fun k(error: UnsatisfiedLinkError, sources: Array<z_2>): Boolean {
        // The cursor advances before each handler runs, so across calls each of entries 0 to 7 is
        // tried at most once, later calls resume after the last handler tried, and once all eight
        // are used it returns false.
        while (size < 8) {
            val i = size
            size += 1
            if ((data as Array<W6.b_2>)[i].k(error, sources)) {
                return true
            }
        }
        return false
    }

    companion object {
        @JvmStatic
        fun deleteDatabaseFile(fileName: String) {
            if (fileName.equals(":memory:", ignoreCase = true)) {
                return
            }
            var start = 0
            var end = fileName.length - 1
            var startFound = false
            while (start <= end) {
                // Trims from the front until a character above code 32 is found, then trims from
                // the back.
                val match = fileName[if (!startFound) start else end].code <= 32
                if (!startFound) {
                    if (!match) {
                        startFound = true
                    } else {
                        start++
                    }
                } else {
                    if (!match) {
                        break
                    }
                    end--
                }
            }
            val resolvedName = fileName.subSequence(start, end + 1).toString()
            if (resolvedName.isEmpty()) {
                return
            }
            Log.w("SupportSQLite", "deleting the database file: $fileName")
            try {
                SQLiteDatabase.deleteDatabase(File(fileName))
            } catch (e: Exception) {
                Log.w("SupportSQLite", "delete failed: ", e)
            }
        }
    }
}
