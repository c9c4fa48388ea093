/*
 * Keeps one process-wide record of a visible Activity and a session string: resume sets it, pause
 * clears it, and resolve reads it, falling back to the caller's Activity whenever the record is
 * gone or stale. All three methods are synchronized on the class, so they read and change both
 * fields together.
 */
package com.gardalor.WebRTCModule;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class GlimCallCameraActivity {
    private static String session = "";
    /**
     * Weak, so the record does not keep the Activity alive; once the Activity is collected, get
     * returns null and resolve treats the record as empty.
     */
    private static WeakReference<Activity> visible = new WeakReference<>(null);

    private GlimCallCameraActivity() {
    }

    public static synchronized void pause(Activity activity) {
        // Compares by identity, so pausing a different Activity leaves the record untouched.
        if (visible.get() == activity) {
            visible.clear();
            session = "";
        }
    }

    public static synchronized Activity resolve(Activity activity) {
        Activity current = visible.get();
        // For example, if the recorded Activity has started finishing, resolve clears the record
        // and returns the argument, even when that argument is null.
        if (current == null || session.isEmpty() || current.isFinishing() || current.isDestroyed()) {
            visible.clear();
            session = "";
            return activity;
        }
        return current;
    }

    public static synchronized void resume(Activity activity, String session) {
        if (activity != null) {
            if (session != null) {
                // A null Activity, a null or empty session, or a finishing or destroyed Activity
                // makes resume return without changing anything, so an earlier valid record
                // survives.
                if (!session.isEmpty() && !activity.isFinishing() && !activity.isDestroyed()) {
                    visible = new WeakReference<>(activity);
                    GlimCallCameraActivity.session = session;
                    return;
                }
            }
        }
    }
}
