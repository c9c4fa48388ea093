/*
 * Click listener bound to one GlimShareActivity. Kind 0 calls onPanelClick and any other kind
 * calls handlePanelClick, and each receives the activity and the clicked view.
 */
package app.dalderen.accountcrypto;

import android.view.View;

public final class ShareActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final GlimShareActivity activity;

    public ShareActivityClickListener(GlimShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                GlimShareActivity.onPanelClick(activity, view);
                return;
            default:
                GlimShareActivity.handlePanelClick(activity, view);
                return;
        }
    }
}
