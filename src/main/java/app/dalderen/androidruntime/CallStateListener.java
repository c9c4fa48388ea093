/*
 * Adapts a two-argument state callback, an event name and a params map, to the static
 * onStateChanged of one of two activities.
 */
package app.dalderen.androidruntime;

import android.app.Activity;

import java.util.Map;

import kotlin.jvm.functions.Function2;

/** Forwards a state callback to the call or the incoming-call activity, chosen by kind. */
public final class CallStateListener implements Function2 {
    public final Activity activity;
    public final int kind;
    /**
     * Kind 0 expects a GlimCallActivity; any other value expects a GlimIncomingActivity, and a
     * mismatch fails at invoke with ClassCastException.
     */
    public CallStateListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
    @Override
    public final Object invoke(Object event, Object params) {
        switch (kind) {
            case 0: return GlimCallActivity.onStateChanged((GlimCallActivity) activity, (String) event, (Map) params);
            default: return GlimIncomingActivity.onStateChanged((GlimIncomingActivity) activity, (String) event, (Map) params);
        }
    }
}
