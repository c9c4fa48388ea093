/*
 * Runnable that binds a WebRTCModule, a ReadableMap and a Promise, and on run passes all three to
 * one of two static WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

public final class ModulePromiseRunnable implements Runnable {
    public final int kind;
    public final ReadableMap map;
    public final WebRTCModule module;
    public final Promise promise;

    public ModulePromiseRunnable(int kind, Promise promise, ReadableMap map, WebRTCModule module) {
        this.kind = kind;
        this.module = module;
        this.map = map;
        this.promise = promise;
    }

    @Override
    public final void run() {
        // kind 0 calls J; every other kind calls d. Both receive the arguments in the order
        // (module, map, promise).
        switch (this.kind) {
            case 0: {
                ReadableMap map = this.map;
                Promise promise = this.promise;
                WebRTCModule.J(this.module, map, promise);
                return;
            }
            default: {
                ReadableMap map = this.map;
                Promise promise = this.promise;
                WebRTCModule.d(this.module, map, promise);
                return;
            }
        }
    }
}
