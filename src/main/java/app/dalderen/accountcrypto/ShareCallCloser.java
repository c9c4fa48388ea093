/*
 * AutoCloseable whose close hands off to one of two cleanup routines chosen by kind. Kind 0 reads
 * the untyped slots as a GlimShareActivity and an OkHttp Call for serverOrigin. Other kinds read
 * closeable as a GlimShareUploadRun and first as its Lease for unbindSocket.
 */
package app.dalderen.accountcrypto;

import okhttp3.Call;

public final class ShareCallCloser implements AutoCloseable {
    public final int kind;
    public final AutoCloseable closeable;
    public final Object first;
    public final Object second;

    public ShareCallCloser(AutoCloseable closeable, Object first, Object second, int kind) {
        this.kind = kind;
        this.closeable = closeable;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void close() throws Exception {
        switch (this.kind) {
            // The casts run only inside close, so slots of the wrong type fail here with
            // ClassCastException and not at construction.
            case 0: final GlimShareActivity activity = (GlimShareActivity) this.first;
                final Call call = (Call) this.second;
                GlimShareActivity.serverOrigin(this.closeable, activity, call); return;
            default: GlimShareUploadRun.Lease.unbindSocket((GlimShareUploadRun) this.closeable, (GlimShareUploadRun.Lease) this.first, this.second); return;
        }
    }
}
