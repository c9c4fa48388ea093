/*
 * Runnable that binds a WebRTCView and, on run, passes it to one of three static WebRTCView
 * methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

public final class WebRtcViewRunnable implements Runnable {
    public final WebRTCView view;
    public final int kind;

    public WebRtcViewRunnable(WebRTCView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        WebRTCView view = this.view;
        // kind 0 calls g, 1 calls f, and any other value calls b.
        switch (kind) {
            case 0:
                WebRTCView.g(view);
                return;
            case 1:
                WebRTCView.f(view);
                return;
            default:
                WebRTCView.b(view);
                return;
        }
    }
}
