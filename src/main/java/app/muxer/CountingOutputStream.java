/*
 * Wraps another output stream and adds up the number of bytes passed through each write call.
 */
package app.muxer;

import java.io.IOException;
import java.io.OutputStream;

/** Output stream that counts the bytes written through it. */
public final class CountingOutputStream extends OutputStream {
    public long byteCount;
    public final OutputStream out;

    public CountingOutputStream(OutputStream output) {
        this.out = output;
        this.byteCount = 0L;
    }

    @Override // java.io.OutputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        this.out.close();
    }

    @Override // java.io.OutputStream, java.io.Flushable
    public final void flush() throws IOException {
        this.out.flush();
    }

    @Override // java.io.OutputStream
    public final void write(int oneByte) throws IOException {
        // The count is raised before the delegate write, so bytes from a write that throws are
        // still counted.
        this.byteCount++;
        this.out.write(oneByte);
    }

    @Override // java.io.OutputStream
    public final void write(byte[] b) throws IOException {
        this.byteCount += b.length;
        this.out.write(b);
    }

    @Override // java.io.OutputStream
    public final void write(byte[] b, int off, int len) throws IOException {
        // Only len is added, not the array length; for example, write(b, 2, 3) adds 3.
        this.byteCount += len;
        this.out.write(b, off, len);
    }
}
