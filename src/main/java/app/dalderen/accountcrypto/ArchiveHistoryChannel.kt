/*
 * Stages a hex-encoded ciphertext in an unlinked temporary file, checks its libsodium one-time
 * authenticator tag over the whole ciphertext, then decrypts it with the XSalsa20 keystream in
 * bounded chunks and decodes the plaintext as strict UTF-8. Calls must run in order: append with
 * consecutive indexes until exactly total bytes are written, then authenticate once, then read
 * with consecutive indexes until a result reports done. Key, nonce, scratch native memory and
 * decoder state are shared across these phases and wiped on close. The active callback runs at
 * many checkpoints, so any exception it throws aborts the current step.
 */
package app.dalderen.accountcrypto

import com.sun.jna.Memory
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import kotlin.math.min

internal class ArchiveHistoryChannel(
    keyHex: String,
    nonceHex: String,
    tagHex: String,
    private val total: Long,
    directory: File,
    private val sodium: ArchiveSodiumApi = ArchiveSodium.api,
    private val readLimit: Int = READ_CHUNK,
    private val active: () -> Unit = {},
) : AutoCloseable {
    private var key = ByteArray(0)
    private var nonce = ByteArray(0)
    private var tag = ByteArray(0)
    private val decoder = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    private val tail = ByteArray(4)
    private val characters = CharBuffer.allocate(4096)
    private var scratch: Memory? = null
    private var macMemory: Memory? = null
    private var mac: Pointer? = null
    private var file: RandomAccessFile? = null
    private var authenticated = false
    private var closed = false
    private var written = 0L
    private var appendIndex = 0L
    private var readIndex = 0L
    private var readBytes = 0L
    private var tailSize = 0
    private var ended = false

    init {
        try {
            // readLimit is capped at CHUNK - 64 so that a block-alignment prefix of up to 63 bytes
            // plus one read chunk still fits in the CHUNK-sized scratch buffer.
            require(total >= 0 && readLimit in 1..READ_CHUNK)
            active()
            key = hex(keyHex, 32)
            nonce = hex(nonceHex, 24)
            tag = hex(tagHex, 16)
            scratch = Memory(CHUNK.toLong())
            val state = sodium.crypto_onetimeauth_statebytes().toLong()
            require(state in 1..4096)
            // The 15 extra bytes leave room to move the start forward to a 16-byte boundary.
            val native = Memory(state + 15)
            macMemory = native
            // Align the onetimeauth state to 16 bytes inside the allocation.
            val raw = Pointer.nativeValue(native)
            val align = 16L
            // For example, an address ending in 8 gives an offset of 8, and an already aligned
            // address gives (16 - 0) % 16 = 0.
            val offset = (align - raw % align) % align
            mac = native.share(offset, state)
            // The first 32 keystream bytes key the authenticator.
            check(sodium.crypto_stream_xsalsa20(scratch!!, 32, nonce, key) == 0)
            check(sodium.crypto_onetimeauth_init(mac!!, scratch!!) == 0)
            // Wiping scratch keeps the authenticator key from staying in native memory.
            scratch!!.clear()
        } catch (error: Throwable) {
            close()
            throw error
        }
        try {
            val created = File.createTempFile("glim-history-", ".enc", directory)
            try {
                // Permissions are first removed for everyone and then granted only to the owner,
                // and the file is unlinked once opened, so it has no name while in use.
                check(created.setReadable(false, false) && created.setWritable(false, false))
                check(created.setReadable(true, true) && created.setWritable(true, true))
                file = RandomAccessFile(created, "rw")
                check(created.delete()) { "Cannot unlink encrypted history stage" }
            } catch (error: Throwable) {
                close()
                created.delete()
                throw error
            }
        } catch (error: Throwable) {
            close()
            throw error
        }
        try {
            active()
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    // Decodes one chunk of lowercase hex into scratch and writes it at the file's current
    // position. index must equal the number of earlier appends, each chunk holds 1 to CHUNK bytes,
    // and the running total may not pass total; for example, "0aff" writes 2 bytes.
    fun append(index: Long, hex: String) {
        checkActive()
        check(!authenticated && index == appendIndex)
        require(hex.length in 2..<CHUNK * 2 + 1 && hex.length % 2 == 0)
        val size = hex.length / 2
        require(size.toLong() <= total - written)
        val memory = scratch!!
        try {
            val bytes = memory.getByteBuffer(0, size.toLong())
            for (i in 0 until size) {
                if (i % 4096 == 0) checkActive()
                bytes.put(i, ((digit(hex[i * 2]) shl 4) or digit(hex[i * 2 + 1])).toByte())
            }
            while (bytes.hasRemaining()) {
                checkActive()
                // A write that reports zero bytes counts as a failure.
                check(file!!.channel.write(bytes) > 0)
            }
            written += size
            appendIndex += 1
            checkActive()
        } finally {
            memory.clear()
        }
    }

    // Rereads the whole file in CHUNK pieces into the authenticator and requires end-of-file right
    // after total bytes. The final tag is compared in constant time by sodium_memcmp. On a
    // mismatch authenticated stays false, so read stays blocked.
    fun authenticate() {
        checkActive()
        check(!authenticated && written == total)
        val memory = scratch!!
        val raw = file!!
        raw.seek(0)
        var left = total
        try {
            while (left > 0) {
                checkActive()
                val size = min(CHUNK.toLong(), left).toInt()
                readFully(memory, 0, size)
                check(sodium.crypto_onetimeauth_update(mac!!, memory, size.toLong()) == 0)
                left -= size.toLong()
                memory.clear()
            }
            check(raw.read() == -1)
            check(sodium.crypto_onetimeauth_final(mac!!, memory) == 0)
            check(sodium.sodium_memcmp(memory, tag, NativeLong(16)) == 0) { "History authentication failed" }
            checkActive()
            macMemory!!.clear()
            macMemory!!.close()
            macMemory = null
            mac = null
            tag.fill(0)
            authenticated = true
            // Rewinds so read starts at the first ciphertext byte.
            raw.seek(0)
        } finally {
            memory.clear()
        }
    }

    // Decrypts the next chunk in place with xor_ic, whose counter is a 64-byte block index. skip
    // zero bytes come before the ciphertext so it meets the keystream at the right offset. With
    // readBytes = 0: position 32, skip 32, counter 0. With readBytes = 131008: position 131040,
    // skip 32, counter 2047.
    fun read(index: Long): ArchiveHistoryRead {
        checkActive()
        check(authenticated && !ended && index == readIndex)
        val memory = scratch!!
        val size = min(readLimit.toLong(), total - readBytes).toInt()
        // Keystream position of the chunk, past the 32 bytes used for the authenticator key.
        val position = 32 + readBytes
        val skip = (position % 64).toInt()
        // With total 0 the first read is empty and already last.
        val last = readBytes + size == total
        val output = StringBuilder(min(size, 4096))
        try {
            memory.setMemory(0, skip.toLong(), 0)
            readFully(memory, skip, size)
            check(sodium.crypto_stream_xsalsa20_xor_ic(memory, memory, (skip + size).toLong(), nonce, (position / 64).toLong(), key) == 0)
            checkActive()
            val bytes = memory.getByteBuffer(skip.toLong(), size.toLong())
            // Complete a UTF-8 sequence split at the end of the previous chunk.
            if (tailSize > 0) {
                // The lead byte gives the sequence length; a lead byte of 0xE2 with two bytes held
                // means one more byte is taken from this chunk.
                val lead = tail[0].toInt() and 255
                val size = when {
                    lead in 194..223 -> 2
                    lead in 224..239 -> 3
                    lead in 240..244 -> 4
                    else -> throw IllegalArgumentException("Invalid history UTF-8")
                }
                val take = min(size - tailSize, bytes.remaining())
                val chunk = ByteBuffer.allocate(4)
                chunk.put(tail, 0, tailSize)
                repeat(take) { chunk.put(bytes.get()) }
                chunk.flip()
                decode(chunk, last && !bytes.hasRemaining(), output)
                tail.fill(0)
                tailSize = chunk.remaining()
                chunk.get(tail, 0, tailSize)
                chunk.array().fill(0)
                // A sequence still incomplete after this step is only allowed when the chunk had
                // no bytes left.
                check(tailSize == 0 || !bytes.hasRemaining())
            }
            if (tailSize == 0) {
                decode(bytes, last, output)
                tailSize = bytes.remaining()
                // At most 3 bytes of an unfinished sequence carry over to the next read.
                check(tailSize <= 3)
                bytes.get(tail, 0, tailSize)
            }
            if (last) {
                check(tailSize == 0)
                // Flushing after the final input emits any characters the decoder still holds.
                while (true) {
                    characters.clear()
                    val result = decoder.flush(characters)
                    characters.flip()
                    output.append(characters)
                    if (result.isError) result.throwException()
                    if (result.isUnderflow) break
                }
                ended = true
            }
            readBytes += size
            readIndex += 1
            checkActive()
            return ArchiveHistoryRead(output.toString(), last)
        } finally {
            memory.clear()
            characters.array().fill('\u0000')
            for (i in 0 until output.length) output[i] = '\u0000'
            output.setLength(0)
        }
    }

    // Repeated calls do nothing. Secrets and native memory are released even if closing the file
    // throws, and afterwards checkActive fails every call.
    override fun close() {
        if (closed) return
        closed = true
        try {
            file?.close()
        } finally {
            file = null
            key.fill(0)
            nonce.fill(0)
            tag.fill(0)
            tail.fill(0)
            characters.array().fill('\u0000')
            try {
                macMemory?.clear()
                macMemory?.close()
            } finally {
                macMemory = null
                mac = null
                scratch?.clear()
                scratch?.close()
                scratch = null
            }
        }
    }

    private fun readFully(memory: Memory, offset: Int, count: Int) {
        val bytes = memory.getByteBuffer(offset.toLong(), count.toLong())
        while (bytes.hasRemaining()) {
            checkActive()
            // A read of zero bytes or end-of-file before count bytes means the file is shorter
            // than expected.
            check(file!!.channel.read(bytes) > 0) { "Truncated history ciphertext" }
        }
    }

    // Loops because the 4096-character buffer can fill up (overflow); it returns on underflow and
    // throws on malformed input.
    private fun decode(bytes: ByteBuffer, end: Boolean, output: StringBuilder) {
        while (true) {
            characters.clear()
            val result = decoder.decode(bytes, characters, end)
            characters.flip()
            output.append(characters)
            if (result.isError) result.throwException()
            if (result.isUnderflow) return
        }
    }

    private fun checkActive() {
        check(!closed)
        active()
    }

    companion object {
        const val CHUNK = 128 * 1024
        /**
         * Leaves 64 bytes for the block-alignment prefix used by read.
         */
        const val READ_CHUNK = CHUNK - 64
        /**
         * Accepts only lowercase hex digits.
         */
        private fun digit(value: Char): Int = when (value) {
            in '0'..'9' -> value.code - '0'.code
            in 'a'..'f' -> value.code - 'a'.code + 10
            else -> throw IllegalArgumentException("Invalid history encoding")
        }
        private fun hex(value: String, size: Int): ByteArray {
            require(value.length == size * 2) { "Invalid history key" }
            val result = ByteArray(size)
            try {
                for (i in 0 until size) {
                    result[i] = ((digit(value[i * 2]) shl 4) or digit(value[i * 2 + 1])).toByte()
                }
                return result
            } catch (error: Throwable) {
                // Wipes a partly decoded key before rethrowing.
                result.fill(0)
                throw error
            }
        }
    }
}
