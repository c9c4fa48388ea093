package app.dalderen.androidruntime;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Click listener for a video screen control or the incoming-call screen, dispatched by kind. */
public final class OpenAppClickListener implements View.OnClickListener {
    /**
     * Holds a Function0 when kind is 0 and a GlimIncomingActivity otherwise. If the two are
     * swapped, the cast in onClick throws.
     */
    public final Object target;
    public final int kind;
    public OpenAppClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: GlimCallVideoScreen.Control.runAction((Function0) target, view); break;
            default: GlimIncomingActivity.handleOpenClick((GlimIncomingActivity) target, view);
        }
    }
}
