/*
 * Runs one of two three-argument calls when posted. Kind 0 passes the media list, promise and
 * activity to readPickedMedia, and other kinds send the socket auth.
 */
package app.dalderen.androidruntime;

import android.app.Activity;

import expo.modules.kotlin.Promise;

import java.util.List;

import okhttp3.WebSocket;

/** Runnable for static three-argument tasks, dispatched by kind. */
public final class RunnableDispatcherTwo implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;
    public RunnableDispatcherTwo(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
    @Override public final void run() {
        // Non-zero kinds expect the service, socket and config in first, second and third.
        if (kind == 0) {
            AndroidGalleryPicker.readPickedMedia((List) first, (Promise) second, (Activity) third);
        } else {
            GlimBackgroundService$openSocket$listener$1.sendAuth((GlimBackgroundService) first, (WebSocket) second, (BackgroundConfig) third);
        }
    }
}
