/*
 * Runnable that binds a Promise and a string, and on run hands both to one static method on one of
 * five classes, WebRTCModule$1 through WebRTCModule$5, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;

public final class PromiseStringRunnable implements Runnable {
    public final int kind;
    public final Promise promise;
    public final String value;

    public PromiseStringRunnable(int kind, Promise promise, String value) {
        this.kind = kind;
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Promise promise = this.promise;
        String value = this.value;
        // kind 0 calls WebRTCModule$1.b, 1 calls WebRTCModule$2.a, 2 calls WebRTCModule$3.a, 3
        // calls WebRTCModule$4.a, and any other value calls WebRTCModule$5.b; no module instance
        // takes part.
        switch (kind) {
            case 0:
                WebRTCModule$1.b(promise, value);
                return;
            case 1:
                WebRTCModule$2.a(promise, value);
                return;
            case 2:
                WebRTCModule$3.a(promise, value);
                return;
            case 3:
                WebRTCModule$4.a(promise, value);
                return;
            default:
                WebRTCModule$5.b(promise, value);
                return;
        }
    }
}
