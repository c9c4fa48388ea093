/*
 * Sends clicks on call screen controls to one of three static GlimCallActivity handlers chosen by
 * kind, passing the activity and the clicked view.
 */
package app.dalderen.androidruntime;

import android.view.View;

/** Click listener for call screen buttons, dispatched by kind. */
public final class CallActivityClickListener implements View.OnClickListener {
    public final GlimCallActivity activity;
    public final int kind;
    public CallActivityClickListener(GlimCallActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: GlimCallActivity.onAnswerClick(activity, view); break;
            case 1: GlimCallActivity.onMuteClick(activity, view); break;
            // Any kind other than 0 or 1 goes to the camera handler.
            default: GlimCallActivity.onCameraClick(activity, view);
        }
    }
}
