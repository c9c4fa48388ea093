/*
 * Runnable that carries an activity and an int index, so a task can later call one of six static
 * GlimShareActivity methods. Kinds 0 to 4 pick the startup, bootstrap and context calls, and every
 * other kind goes to rebuildJobs. The index is passed through unchanged.
 */
package app.dalderen.accountcrypto;

public final class ShareActivityIndexTask implements Runnable {
    public final int kind;
    public final GlimShareActivity activity;
    public final int index;

    public ShareActivityIndexTask(GlimShareActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: GlimShareActivity.retryStartupStep(activity, index); return;
            case 1: GlimShareActivity.retryStartupAt(activity, index); return;
            case 2: GlimShareActivity.retryStartup(activity, index); return;
            case 3: GlimShareActivity.bootstrapAt(activity, index); return;
            case 4: GlimShareActivity.loadContext(activity, index); return;
            default: GlimShareActivity.rebuildJobs(activity, index); return;
        }
    }
}
