/*
 * Runnable that binds a WebRTCModule, an int id, a Promise and two strings, and on run forwards
 * them as (module, id, promise, value, value2) to one of two static WebRTCModule methods. The
 * constructor used fixes which method runs; no argument selects it.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;

public final class ModuleStringPairRunnable implements Runnable {
    public final int id;
    public final int kind;
    public final WebRTCModule module;
    public final Promise promise;
    public final String value;
    public final String value2;

    /**
     * The parameter order (id, promise, value, value2) sets kind 0, which leads to h.
     */
    public ModuleStringPairRunnable(WebRTCModule module, int id, Promise promise, String value, String value2) {
        this.kind = 0;
        this.module = module;
        this.id = id;
        this.promise = promise;
        this.value = value;
        this.value2 = value2;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are ever assigned, so the default branch serves exactly the second
        // constructor.
        switch (this.kind) {
            case 0: {
                String value = this.value;
                String value2 = this.value2;
                WebRTCModule.h(this.module, this.id, this.promise, value, value2);
                return;
            }
            default: {
                Promise promise = this.promise;
                String value2 = this.value2;
                WebRTCModule.m(this.module, this.id, promise, this.value, value2);
                return;
            }
        }
    }

    /**
     * The parameter order (id, value, promise, value2) sets kind 1, which leads to m; because the
     * Promise and first String swap places, the compiler picks the constructor from the argument
     * types.
     */
    public ModuleStringPairRunnable(WebRTCModule module, int id, String value, Promise promise, String value2) {
        this.kind = 1;
        this.module = module;
        this.id = id;
        this.value = value;
        this.promise = promise;
        this.value2 = value2;
    }
}
