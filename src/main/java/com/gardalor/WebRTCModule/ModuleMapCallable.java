/*
 * Callable that binds a WebRTCModule, an int id, a name and a ReadableMap, and on call returns
 * whatever one of two static WebRTCModule methods returns for them. kind picks the method and is
 * fixed at construction.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.Callable;

public final class ModuleMapCallable implements Callable {
    public final int id;
    public final int kind;
    public final ReadableMap map;
    public final WebRTCModule module;
    public final String name;

    public ModuleMapCallable(WebRTCModule module, int id, String name, ReadableMap map, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
        this.name = name;
        this.map = map;
    }

    @Override
    public final Object call() {
        // kind 0 routes to k and all other values route to a; both receive the same four arguments
        // in the order (module, id, name, map).
        switch (this.kind) {
            case 0: {
                WebRTCModule module = this.module;
                int id = this.id;
                String name = this.name;
                ReadableMap map = this.map;
                return WebRTCModule.k(module, id, name, map);
            }
            default: {
                WebRTCModule module = this.module;
                int id = this.id;
                String name = this.name;
                ReadableMap map = this.map;
                return WebRTCModule.a(module, id, name, map);
            }
        }
    }
}
