/*
 * Maps an integer selector to one of thirty single-argument calls, covering calls into the media
 * and secure-messaging objects, byte formatting, cursor reads and casts. The argument is cast to
 * the type its branch needs only at invoke time, so a mismatched value throws ClassCastException
 * then, not when the function is built.
 */
package app.dalderen.media

import android.database.Cursor
import android.net.Uri
import app.dalderen.securemessaging.GlimRecoveryProtocol
import app.dalderen.securemessaging.GlimSecureShareGateway
import app.dalderen.securemessaging.GlimSecureStore
import fetch.n_2
import java.io.File
import java.io.FileDescriptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

class MediaDispatchFunction(val selector: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        when (selector) {
            0 -> GlimMediaV2LocalLibrary.handleFile(value as File)
            1 -> GlimMediaV2LocalLibrary.syncDescriptor(value as FileDescriptor)
            2 -> GlimMediaV2LocalLibrary.ignoreFile(value as File)
            3 -> GlimMediaV2LocalLibrary.usableBytes(value as File)
            4 -> GlimMediaV2SegmentCrypto.generateRandomBytes(value as Int)
            5 -> GlimMediaV2SenderResumeRegistry.fsyncDirectory(value as File)
            6 -> GlimSenderAssembly.applyPrivatePermissions(value as File)
            7 -> SvoiMediaModule.syncBlobDirectory(value as File)
            8 -> GlimRecoveryProtocol.formatGenesisByte(value as Byte)
            9 -> GlimRecoveryProtocol.formatHashByte(value as Byte)
            10 -> GlimSecureShareGateway.formatHexByte(value as Byte)
            11 -> GlimSecureStore.persistByte(value as Byte)
            12 -> GlimSecureStore.challengeByte(value as Byte)
            13 -> GlimSecureStore.formatQueueByte(value as Byte)
            14 -> GlimSecureStore.sendReceiptByte(value as Byte)
            15 -> GlimSecureStore.macByte(value as Byte)
            16 -> GlimSecureStore.formatCommitByte(value as Byte)
            17 -> GlimSecureStore.formatPendingByte(value as Byte)
            // Yields null when the context element is not a CoroutineDispatcher; only the outer
            // cast can throw.
            18 -> (value as CoroutineContext.Element) as? CoroutineDispatcher
            // Formats a byte as two lowercase hex digits, with negatives taken unsigned:
            // (-1).toByte() gives "ff" and 10 gives "0a".
            19 -> "%02x".format(value as Byte)
            // Renders an entry as "key : value", expanding arrays
            20 -> (value as Map.Entry<*, *>).let { (key, entryValue) ->
                "${key as String} : ${if (entryValue is Array<*>) entryValue.contentToString() else entryValue}"
            }
            // Reads the cursor's current row; getColumnIndexOrThrow throws
            // IllegalArgumentException when the cursor has no _id column.
            21 -> (value as Cursor).getString(value.getColumnIndexOrThrow("_id"))
            // Returns "?" for every string; only the cast depends on the input.
            22 -> (value as String).let { "?" }
            // Reads the first column of the cursor's current row.
            23 -> (value as Cursor).getString(0)
            24 -> (value as n_2).x.toString()
            25 -> (value as hb.e_2).isFile
            26 -> (value as hb.e_2).length()
            27 -> (value as File).let { f -> hb.c_2(Uri.fromFile(f)) }
            // Casts only; the map is returned as given.
            28 -> value as Map<*, *>
            else -> (value as File).isFile
        }
}
