/*
 * Runnable that runs one GlimShareActivity step for the captured activity. Kind 0 resumes the
 * share, kind 1 calls onError, and any other kind calls closeShareFor.
 */
package app.dalderen.accountcrypto;

public final class ShareActivityTask implements Runnable {
    public final int kind;
    public final GlimShareActivity activity;

    public ShareActivityTask(GlimShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GlimShareActivity.resumeShare(activity);
                return;
            case 1:
                GlimShareActivity.onError(activity);
                return;
            default:
                GlimShareActivity.closeShareFor(activity);
                return;
        }
    }
}
