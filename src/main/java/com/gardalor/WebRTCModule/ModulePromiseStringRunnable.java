/*
 * Runnable that binds a WebRTCModule, an int id, a Promise and a string, and on run forwards them
 * to one of three static WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;

public final class ModulePromiseStringRunnable implements Runnable {
    public final int id;
    public final int kind;
    public final WebRTCModule module;
    public final Promise promise;
    public final String value;

    /**
     * kind comes last here; 0, 1 or any other value picks among the three targets.
     */
    public ModulePromiseStringRunnable(WebRTCModule module, int id, Promise promise, String value, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int id = this.id;
        String value = this.value;
        WebRTCModule module = this.module;
        Promise promise = this.promise;
        // kind 0 calls D, 1 calls I, and any other value calls M, always with the arguments
        // ordered (module, id, promise, value).
        switch (kind) {
            case 0:
                WebRTCModule.D(module, id, promise, value);
                return;
            case 1:
                WebRTCModule.I(module, id, promise, value);
                return;
            default:
                WebRTCModule.M(module, id, promise, value);
                return;
        }
    }
}
