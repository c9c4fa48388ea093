/*
 * Routes gallery screen clicks to one of five static GlimGalleryActivity handlers by kind, each
 * receiving the activity and the clicked view.
 */
package app.dalderen.androidruntime;

import android.view.View;

/** Click listener for gallery buttons, dispatched by kind. */
public final class GalleryClickListener implements View.OnClickListener {
    public final GlimGalleryActivity activity;
    public final int kind;
    public GalleryClickListener(GlimGalleryActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: GlimGalleryActivity.finishClick(activity, view); break;
            case 1: GlimGalleryActivity.showAlbumsClick(activity, view); break;
            case 2: GlimGalleryActivity.openSystemPickerClick(activity, view); break;
            case 3: GlimGalleryActivity.requestAccessClick(activity, view); break;
            // Kinds 0 to 3 map to finish, albums, system picker and access request; any other
            // value confirms.
            default: GlimGalleryActivity.confirmClick(activity, view);
        }
    }
}
