/*
 * Runs one of two SvoiVideoEncoder actions for a path on whatever thread executes it: kind 0 calls
 * cancelJob, any other kind calls removeCancelled.
 */
package app.dalderen.media;

public final class EncoderRunnable implements Runnable {
    public final int kind;
    public final SvoiVideoEncoder encoder;
    public final String path;

    public EncoderRunnable(SvoiVideoEncoder encoder, String path, int kind) {
        this.kind = kind;
        this.encoder = encoder;
        this.path = path;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: SvoiVideoEncoder.cancelJob(encoder, path); break;
            default: SvoiVideoEncoder.removeCancelled(encoder, path); break;
        }
    }
}
