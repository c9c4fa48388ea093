/*
 * Packages a gallery thumbnail step or a background socket callback as a Runnable, so it can be
 * posted to another thread with all its arguments captured. Four constructors each fix kind and
 * fill shared fields whose meaning depends on kind. run() casts the fields back and calls the
 * matching static handler. Target holds the activity or the service in every form.
 */
package app.dalderen.androidruntime;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import okhttp3.Response;
import okhttp3.WebSocket;

/** Runnable for gallery thumbnail work and background socket callbacks; the constructor used sets the kind. */
public final class BackgroundRunnable implements Runnable {
    /**
     * Typed as ContextWrapper so both the gallery activity and the background service fit in one
     * field.
     */
    public final ContextWrapper target;
    public final Object first;
    public final Object second;
    /**
     * Holds mediaUri for kinds 0 and 1 and the socket text for kinds 2 and 3.
     */
    public final String text;
    public final Object extra;
    public final int kind;
    /**
     * Kind 3: listener goes in extra, and handleMessage receives text before it.
     */
    public BackgroundRunnable(GlimBackgroundService service, WebSocket socket, BackgroundConfig config, String text, GlimBackgroundService$openSocket$listener$1 listener) {
        this.kind = 3;
        this.target = service;
        this.first = socket;
        this.second = config;
        this.text = text;
        this.extra = listener;
    }
    /**
     * Kind 2: the response goes in extra; in both socket forms first is the socket and second the
     * config.
     */
    public BackgroundRunnable(GlimBackgroundService service, WebSocket socket, BackgroundConfig config, Response response, String text) {
        this.kind = 2;
        this.target = service;
        this.first = socket;
        this.second = config;
        this.extra = response;
        this.text = text;
    }
    /**
     * Kind 0: the bitmap rides in extra and the image view in second.
     */
    public BackgroundRunnable(GlimGalleryActivity activity, FrameLayout overlay, String mediaUri, ImageView view, Bitmap bitmap) {
        this.kind = 0;
        this.target = activity;
        this.first = overlay;
        this.text = mediaUri;
        this.second = view;
        this.extra = bitmap;
    }
    /**
     * Kind 1: unlike kind 0, extra holds the Media, while first and second still hold overlay and
     * view.
     */
    public BackgroundRunnable(GlimGalleryActivity activity, GlimGalleryActivity.Media media, String mediaUri, FrameLayout overlay, ImageView view) {
        this.kind = 1;
        this.target = activity;
        this.extra = media;
        this.text = mediaUri;
        this.first = overlay;
        this.second = view;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: GlimGalleryActivity.GalleryAdapter.applyThumbnail((GlimGalleryActivity) target, (FrameLayout) first, text, (ImageView) second, (Bitmap) extra); break;
            case 1: GlimGalleryActivity.GalleryAdapter.loadThumbnail2((GlimGalleryActivity) target, (GlimGalleryActivity.Media) extra, text, (FrameLayout) first, (ImageView) second); break;
            case 2: GlimBackgroundService$openSocket$listener$1.handleFailure((GlimBackgroundService) target, (WebSocket) first, (BackgroundConfig) second, (Response) extra, text); break;
            // Kind 3 is the only value that reaches this default branch.
            default: GlimBackgroundService$openSocket$listener$1.handleMessage((GlimBackgroundService) target, (WebSocket) first, (BackgroundConfig) second, text, (GlimBackgroundService$openSocket$listener$1) extra);
        }
    }
}
