/*
 * Reads a ByteBuffer from its current position for the header.ElapsedClock interface, with
 * big-endian order for multi-byte values. Every read advances the buffer's position, and calls
 * that run out of data throw or report less data.
 */
package app.muxer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferReader implements header.ElapsedClock {
    public ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer;
        // This sets the order on the caller's buffer itself, not on a copy.
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Leaves buffer null; it must be assigned before any read or skip.
     */
    public ByteBufferReader() {
    }

    @Override // header.ElapsedClock
    public int read(byte[] buffer, int byteCount) {
        ByteBuffer byteBuffer = this.buffer;
        int min = Math.min(byteCount, byteBuffer.remaining());
        // Returns -1 both at end of data and when byteCount is 0. Example: with 10 bytes remaining
        // and byteCount 16, 10 bytes are copied to the start of the array and 10 is returned.
        if (min == 0) {
            return -1;
        }
        byteBuffer.get(buffer, 0, min);
        return min;
    }

    // Big-endian: the first byte read is the high byte.
    @Override // header.ElapsedClock
    public int readUnsignedShort() throws header.AudioFocusListener {
        // Example: bytes 0x01 then 0x02 give 0x0102 = 258.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    @Override // header.ElapsedClock
    public short readUnsignedByte() throws header.AudioFocusListener {
        ByteBuffer byteBuffer = this.buffer;
        if (byteBuffer.remaining() >= 1) {
            // Masking with 255 turns a signed byte such as -1 into 255.
            return (short) (byteBuffer.get() & 255);
        }
        throw new header.AudioFocusListener();
    }

    @Override // header.ElapsedClock
    public long skip(long byteCount) {
        ByteBuffer byteBuffer = this.buffer;
        // Clamped to what remains: with 5 bytes left, skip(100) advances 5 and returns 5.
        int min = (int) Math.min(byteBuffer.remaining(), byteCount);
        ((Buffer) byteBuffer).position(byteBuffer.position() + min);
        return min;
    }
}
