/*
 * Splits a written byte stream into MP4 boxes and buffers each box whole before checking its type.
 * The boxes must come in the order ftyp, moov, then any number of moof/mdat pairs. write first
 * gathers a box header into `header`, then startBox sizes a buffer for the whole box, and
 * completeBox moves `state` on. ftyp+moov go to the sink as one INIT segment and each moof+mdat as
 * one MEDIA segment, each with its own SHA-256. Every accepted byte also feeds a running digest
 * and count, which close reports only if the stream ended right after a whole fragment, while
 * abort wipes the buffers and reports cancellation.
 */
package app.dalderen.media

import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

class GlimFragmentedMp4OutputStream(
    private val sink: GlimMediaSegmentSink,
    private val maxBoxBytes: Int = GlimSegmentedMediaLimits.MAX_BOX_BYTES,
    private val maxSegmentBytes: Int = GlimSegmentedMediaLimits.MAX_SEGMENT_BYTES,
) : OutputStream() {
    private val totalDigest = MessageDigest.getInstance("SHA-256")
    /**
     * Room for the 8-byte basic header plus the 8-byte 64-bit size that follows when the 32-bit
     * size field is 1.
     */
    private var header = ByteArray(16)
    private var headerAt = 0
    /**
     * Either 8 or 16: it grows to 16 only once a size field of 1 has been read.
     */
    private var headerNeeded = BOX_HEADER_BYTES
    private var box: ByteArray? = null
    private var boxAt = 0
    private var state = State.FTYP
    /**
     * Holds the finished ftyp or moof box until its partner (moov or mdat) arrives, so the two can
     * be emitted as one segment.
     */
    private var pending: ByteArray? = null
    private var mediaSegments = 0
    private var totalBytes = 0L
    private var closed = false
    private var cancelled = false
    private var finalDigest: ByteArray? = null

    val receivedBytes: Long get() = totalBytes
    val completedMediaSegments: Int get() = mediaSegments
    fun completedSha256(): ByteArray? = finalDigest?.copyOf()

    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

    override fun write(source: ByteArray, offset: Int, length: Int) {
        // Fails with IllegalStateException once close has succeeded or abort has run.
        check(!closed && !cancelled) { "segment-stream-closed" }
        // Written as `offset > size - length` so that `offset + length` cannot overflow Int.
        if (offset < 0 || length < 0 || offset > source.size - length) throw IndexOutOfBoundsException()
        var cursor = offset
        var left = length
        while (left > 0) {
            val current = box
            if (current == null) {
                // Takes bytes only up to the end of the header, so body bytes in the same call go
                // through the box branch on a later pass.
                val take = minOf(left, headerNeeded - headerAt)
                consume(source, cursor, take)
                source.copyInto(header, headerAt, cursor, cursor + take)
                headerAt += take
                cursor += take
                left -= take
                // Big-endian size: for 00 00 00 18 'f' 't' 'y' 'p', size32 is 24, so a 24-byte
                // buffer is made with 8 bytes already filled.
                if (headerAt == BOX_HEADER_BYTES && headerNeeded == BOX_HEADER_BYTES) {
                    val size32 = unsignedInt(header, 0)
                    when (size32) {
                        0L -> throw malformed("open-ended-box")
                        // A size of 1 means the real size is in the next 8 bytes, so 8 more header
                        // bytes are read before the buffer is made.
                        1L -> headerNeeded = BOX_HEADER_BYTES + LARGE_SIZE_BYTES
                        else -> startBox(size32, BOX_HEADER_BYTES)
                    }
                } else if (headerAt == headerNeeded && headerNeeded == BOX_HEADER_BYTES + LARGE_SIZE_BYTES) {
                    // A set top bit would make the 64-bit size negative as a Long, so it is
                    // rejected here.
                    if ((header[8].toInt() and 0x80) != 0) throw malformed("box-too-large")
                    var value = 0L
                    for (i in 8..15) value = (value shl 8) or (header[i].toLong() and 0xff)
                    startBox(value, BOX_HEADER_BYTES + LARGE_SIZE_BYTES)
                }
            } else {
                // Copies at most up to the end of the box; any leftover input starts the next
                // header on the next pass.
                val take = minOf(left, current.size - boxAt)
                consume(source, cursor, take)
                source.copyInto(current, boxAt, cursor, cursor + take)
                boxAt += take
                cursor += take
                left -= take
                if (boxAt == current.size) completeBox(current)
            }
        }
    }

    /**
     * Nothing is held for output; bytes leave only through the sink when a segment is complete.
     */
    override fun flush() = Unit

    override fun close() {
        if (closed || cancelled) return
        // State is MOOF both after moov and after each mdat, so the segment count is what tells a
        // finished fragment from an init-only stream. The throw leaves `closed` false, so abort
        // can still be called.
        if (headerAt != 0 || box != null || pending != null || state != State.MOOF || mediaSegments == 0) {
            throw malformed("incomplete-fragment")
        }
        closed = true
        // digest() resets totalDigest; the caller and the sink each get a separate copy.
        val digest = totalDigest.digest()
        finalDigest = digest.copyOf()
        sink.onComplete(totalBytes, digest.copyOf())
    }

    fun abort() {
        if (closed || cancelled) return
        cancelled = true
        // Buffers are zeroed before being dropped, so no media bytes stay in them after
        // cancellation.
        box?.fill(0)
        pending?.fill(0)
        header.fill(0)
        box = null
        pending = null
        sink.onCancelled()
    }

    private fun startBox(size: Long, headerSize: Int) {
        // The size must cover its own header: a 64-bit size of 12 is below 16 and fails, as does
        // anything over maxBoxBytes.
        if (size < headerSize.toLong() || size > maxBoxBytes || size > Int.MAX_VALUE) {
            throw malformed("box-size")
        }
        val value = ByteArray(size.toInt())
        header.copyInto(value, 0, 0, headerSize)
        box = value
        boxAt = headerSize
        headerAt = 0
        headerNeeded = BOX_HEADER_BYTES
        // A box with no body, such as size 8, gets no further bytes that could finish it, so it is
        // completed here.
        if (headerSize == value.size) completeBox(value)
    }

    private fun completeBox(value: ByteArray) {
        // The type is always bytes 4..8, because the 64-bit size comes after the type.
        val type = value.decodeToString(startIndex = 4, endIndex = 8)
        when (state) {
            State.FTYP -> {
                if (type != "ftyp") throw malformed("expected-ftyp")
                pending = value.copyOf()
                state = State.MOOV
            }
            State.MOOV -> {
                if (type != "moov") throw malformed("expected-moov")
                emit(GlimMediaSegmentKind.INIT, join(pending ?: throw malformed("missing-ftyp"), value))
                pending = null
                state = State.MOOF
            }
            State.MOOF -> {
                if (type != "moof") throw malformed("expected-moof")
                pending = value.copyOf()
                state = State.MDAT
            }
            State.MDAT -> {
                if (type != "mdat") throw malformed("expected-mdat")
                emit(GlimMediaSegmentKind.MEDIA, join(pending ?: throw malformed("missing-moof"), value))
                pending = null
                // Going back to MOOF lets moof/mdat pairs repeat without limit.
                mediaSegments++
                state = State.MOOF
            }
        }
        // With box null again, the next bytes are read as a new header.
        box = null
        boxAt = 0
    }

    private fun consume(source: ByteArray, offset: Int, length: Int) {
        if (length == 0) return
        totalDigest.update(source, offset, length)
        // addExact throws ArithmeticException if the running total would overflow a Long.
        totalBytes = Math.addExact(totalBytes, length.toLong())
    }

    private fun emit(kind: GlimMediaSegmentKind, value: ByteArray) {
        if (value.size > maxSegmentBytes) throw malformed("segment-size")
        // The sink gets its own copy of the joined bytes and a fresh SHA-256 of exactly those
        // bytes.
        sink.onSegment(kind, value.copyOf(), MessageDigest.getInstance("SHA-256").digest(value))
    }

    private fun join(first: ByteArray, second: ByteArray): ByteArray {
        // addExact throws ArithmeticException if the two box sizes would overflow Int.
        val total = Math.addExact(first.size, second.size)
        if (total > maxSegmentBytes) throw malformed("segment-size")
        val result = ByteArray(total)
        first.copyInto(result)
        second.copyInto(result, destinationOffset = first.size)
        return result
    }

    /**
     * Reads 4 bytes big-endian as unsigned; FF FF FF FF gives 4294967295 rather than -1.
     */
    private fun unsignedInt(value: ByteArray, offset: Int): Long =
        ((value[offset].toLong() and 0xff) shl 24) or
            ((value[offset + 1].toLong() and 0xff) shl 16) or
            ((value[offset + 2].toLong() and 0xff) shl 8) or
            (value[offset + 3].toLong() and 0xff)

    /**
     * Every parse error is an IOException whose message starts with "fragmented-mp4:".
     */
    private fun malformed(reason: String): IOException = IOException("fragmented-mp4:$reason")

    /**
     * Names the box type the stream expects next.
     */
    enum class State { FTYP, MOOV, MOOF, MDAT }

    private companion object {
        const val BOX_HEADER_BYTES = 8
        const val LARGE_SIZE_BYTES = 8
    }
}
