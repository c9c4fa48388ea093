/*
 * Routes window-inset callbacks from a view to either a GlimCallActivity or a GlimCallVideoScreen,
 * chosen by the kind code, and returns whatever insets that handler returns.
 */
package app.dalderen.androidruntime;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;

public final class CallWindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final KeyEvent.Callback owner;

    public CallWindowInsetsListener(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View p0, WindowInsets p1) {
        // Kind 0 needs owner to be a GlimCallActivity and every other kind a GlimCallVideoScreen;
        // a mismatch throws ClassCastException here.
        switch (this.kind) {
            case 0: return GlimCallActivity.onApplyInsets((GlimCallActivity) owner, p0, p1);
            default: return GlimCallVideoScreen.onWindowInsets((GlimCallVideoScreen) owner, p0, p1);
        }
    }
}
