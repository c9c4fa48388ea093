/*
 * Callable that binds a WebRTCModule and a name, and on call returns the result of one of two
 * static WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import java.util.concurrent.Callable;

public final class ModuleCallable implements Callable {
    public final int kind;
    public final WebRTCModule module;
    public final String name;

    public ModuleCallable(int kind, WebRTCModule module, String name) {
        this.kind = kind;
        this.module = module;
        this.name = name;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        WebRTCModule module = this.module;
        String name = this.name;
        // kind 0 selects r; every other value, including negatives, selects v.
        switch (kind) {
            case 0:
                return WebRTCModule.r(module, name);
            default:
                return WebRTCModule.v(module, name);
        }
    }
}
