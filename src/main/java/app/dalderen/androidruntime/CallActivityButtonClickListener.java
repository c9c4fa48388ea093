/*
 * Routes clicks on call screen buttons to static GlimCallActivity handlers, passing the stored
 * activity, a stored text view and the clicked view.
 */
package app.dalderen.androidruntime;

import android.view.View;
import android.widget.TextView;

/** Click listener for call screen buttons that also need the clicked button, dispatched by kind. */
public final class CallActivityButtonClickListener implements View.OnClickListener {
    public final GlimCallActivity activity;
    public final TextView target;
    public final int kind;
    /**
     * Always sets kind 1, so this constructor wires the audio route handler.
     */
    public CallActivityButtonClickListener(GlimCallActivity.IconButton target, GlimCallActivity activity) {
        this.kind = 1;
        this.target = target;
        this.activity = activity;
    }
    public CallActivityButtonClickListener(GlimCallActivity activity, TextView target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            // Kinds 0 and 1 cast target to IconButton, so they need a constructor call that stored
            // one; the default branch accepts any TextView.
            case 0: GlimCallActivity.onHangupClick((GlimCallActivity.IconButton) target, activity, view); break;
            case 1: GlimCallActivity.onAudioRouteClick((GlimCallActivity.IconButton) target, activity, view); break;
            default: GlimCallActivity.onOpenAppClick(activity, target, view);
        }
    }
}
