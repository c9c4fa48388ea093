/*
 * Carries a revision number and an engine to one of three static audio engine handlers; the
 * revision is fixed at construction.
 */
package app.dalderen.androidruntime;

/** Delayed audio engine task bound to a revision, dispatched by kind. */
public final class RevisionTask implements Runnable {
    public final AndroidAudioEngine engine;
    public final int revision;
    public final int kind;
    /**
     * The two-argument form always uses kind 1, the pulse tone handler.
     */
    public RevisionTask(int revision, AndroidAudioEngine engine) {
        this.kind = 1;
        this.engine = engine;
        this.revision = revision;
    }
    public RevisionTask(int revision, AndroidAudioEngine engine, int kind) {
        this.kind = kind;
        this.revision = revision;
        this.engine = engine;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: AndroidAudioEngine.stopAlertIfRevision(revision, engine); break;
            case 1: AndroidAudioEngine.pulseToneOf(revision, engine); break;
            // Kinds other than 0 or 1 stop ringing for the stored revision.
            default: AndroidAudioEngine.stopRingingIfRevision(revision, engine);
        }
    }
}
