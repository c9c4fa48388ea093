/*
 * Kotlin Function0 that returns the result of one GlimShareActivity factory call for the captured
 * activity: kind 0 calls createTextState, kind 1 openMediaBridge, and any other kind
 * createMediaInput.
 */
package app.dalderen.accountcrypto;

import kotlin.jvm.functions.Function0;

public final class ShareActivitySupplier implements Function0 {
    public final int kind;
    public final GlimShareActivity activity;

    public ShareActivitySupplier(GlimShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return GlimShareActivity.createTextState(activity);
            case 1: return GlimShareActivity.openMediaBridge(activity);
            default: return GlimShareActivity.createMediaInput(activity);
        }
    }
}
