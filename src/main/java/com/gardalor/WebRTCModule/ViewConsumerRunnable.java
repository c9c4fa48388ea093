/*
 * Runnable that binds one untyped target and, on run, casts it and calls one of four static
 * methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import java.util.function.Consumer;

public final class ViewConsumerRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ViewConsumerRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        // Kinds 0, 1 and 2 treat the target as a java.util.function.Consumer and call
        // WebRTCView.j, c or h; any other kind treats it as a PeerConnectionObserver and calls
        // PeerConnectionObserver.h.
        switch (kind) {
            case 0:
                WebRTCView.j((Consumer) target);
                return;
            case 1:
                WebRTCView.c((Consumer) target);
                return;
            case 2:
                WebRTCView.h((Consumer) target);
                return;
            default:
                PeerConnectionObserver.h((PeerConnectionObserver) target);
                return;
        }
    }
}
