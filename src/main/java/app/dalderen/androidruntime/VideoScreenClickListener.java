/*
 * Routes clicks on the video call screen to openAppClick for kind 0 or to toggleControls for any
 * other kind, passing the screen and the clicked view.
 */
package app.dalderen.androidruntime;

import android.view.View;

/** Click listener for the video call screen, dispatched by kind. */
public final class VideoScreenClickListener implements View.OnClickListener {
    public final GlimCallVideoScreen screen;
    public final int kind;
    public VideoScreenClickListener(GlimCallVideoScreen screen, int kind) {
        this.screen = screen;
        this.kind = kind;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: GlimCallVideoScreen.openAppClick(screen, view); break;
            default: GlimCallVideoScreen.toggleControls(screen, view);
        }
    }
}
