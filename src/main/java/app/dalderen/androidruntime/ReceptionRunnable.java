package app.dalderen.androidruntime;

/** Notifies the reception worker that it is ready. */
public final class ReceptionRunnable implements Runnable {
    /**
     * Holds no state, so one instance can be posted any number of times.
     */
    public ReceptionRunnable() {}
    @Override
    public final void run() { GlimReceptionWorker.notifyReady(); }
}
