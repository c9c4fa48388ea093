/*
 * Captures the gallery activity and an int so one of two static gallery steps can be posted and
 * run later.
 */
package app.dalderen.androidruntime;

/** Gallery task taking an int argument, dispatched by kind. */
public final class GalleryRunnable implements Runnable {
    public final GlimGalleryActivity activity;
    public final int arg;
    public final int kind;
    public GalleryRunnable(GlimGalleryActivity activity, int arg, int kind) {
        this.activity = activity;
        this.arg = arg;
        this.kind = kind;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: GlimGalleryActivity.showLoadError(activity, arg); break;
            // Any kind other than 0 collects albums with arg.
            default: GlimGalleryActivity.collectAlbums(activity, arg);
        }
    }
}
