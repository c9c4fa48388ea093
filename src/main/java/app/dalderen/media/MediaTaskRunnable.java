/*
 * Packs a deferred media task into a Runnable, dispatching by kind to a clean-copy timeout, an
 * encoder timeout or closing a list of producer jobs.
 */
package app.dalderen.media;

import java.util.List;

public final class MediaTaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object item;

    public MediaTaskRunnable(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The item must match the kind: a Lease for 0, an encoder Job for 1, and a List for any
        // other value.
        switch (this.kind) {
            case 0: GlimCleanCopyModule.markTimedOut((GlimCleanCopyModule) owner, (GlimCleanCopyModule.Lease) item); break;
            case 1: SvoiVideoEncoder.onTimeout((SvoiVideoEncoder) owner, (SvoiVideoEncoder.Job) item); break;
            default: GlimMediaV2ProducerCoordinator.closeJobs((GlimMediaV2ProducerCoordinator) owner, (List) item); break;
        }
    }
}
