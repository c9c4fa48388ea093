/*
 * Wraps a GlimCallActivity and a kind code as a no-argument Kotlin function, so one class can
 * stand in for several call-screen button handlers.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function0;

public final class CallActivitySupplier implements Function0 {
    public final int kind;
    public final GlimCallActivity activity;

    public CallActivitySupplier(GlimCallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 3 call clickSpeaker, clickMicrophone, clickCamera and clickEnd in turn; any
        // other value, such as 4 or -1, runs openInAppAction.
        switch (this.kind) {
            case 0: return GlimCallActivity.clickSpeaker(activity);
            case 1: return GlimCallActivity.clickMicrophone(activity);
            case 2: return GlimCallActivity.clickCamera(activity);
            case 3: return GlimCallActivity.clickEnd(activity);
            default: return GlimCallActivity.openInAppAction(activity);
        }
    }
}
