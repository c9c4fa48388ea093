/*
 * Runnable that binds a WebRTCModule, an int id, a Promise and a ReadableMap, and on run forwards
 * them to one of five static WebRTCModule methods, chosen by kind. Every target takes the
 * arguments as (id, promise, map, module), which differs from the constructor's order (module, id,
 * promise, map, kind).
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

public final class ModulePromiseTaskRunnable implements Runnable {
    public final int id;
    public final int kind;
    public final ReadableMap map;
    public final WebRTCModule module;
    public final Promise promise;

    /**
     * All values are held in final fields, so each run passes exactly the references given here.
     */
    public ModulePromiseTaskRunnable(WebRTCModule module, int id, Promise promise, ReadableMap map, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
        this.promise = promise;
        this.map = map;
    }

    @Override
    public final void run() {
        // kind 0 calls c, 1 calls H, 2 calls L and 3 calls o; any other value, such as 4 or -1,
        // falls to i.
        switch (this.kind) {
            case 0: {
                int id = this.id;
                Promise promise = this.promise;
                ReadableMap map = this.map;
                WebRTCModule.c(id, promise, map, this.module);
                return;
            }
            case 1: {
                int id = this.id;
                Promise promise = this.promise;
                ReadableMap map = this.map;
                WebRTCModule.H(id, promise, map, this.module);
                return;
            }
            case 2: {
                int id = this.id;
                Promise promise = this.promise;
                ReadableMap map = this.map;
                WebRTCModule.L(id, promise, map, this.module);
                return;
            }
            case 3: {
                int id = this.id;
                Promise promise = this.promise;
                ReadableMap map = this.map;
                WebRTCModule.o(id, promise, map, this.module);
                return;
            }
            default: {
                int id = this.id;
                Promise promise = this.promise;
                ReadableMap map = this.map;
                WebRTCModule.i(id, promise, map, this.module);
                return;
            }
        }
    }
}
