/*
 * Runnable that binds a WebRTCModule and a name, and on run forwards both to one of three static
 * WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

public final class ModuleStringRunnable implements Runnable {
    public final int kind;
    public final WebRTCModule module;
    public final String name;

    public ModuleStringRunnable(int kind, WebRTCModule module, String name) {
        this.kind = kind;
        this.module = module;
        this.name = name;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String name = this.name;
        WebRTCModule module = this.module;
        // kind 0 calls B, 1 calls s, and any other value calls A, with the arguments ordered
        // (module, name) in every case.
        switch (kind) {
            case 0:
                WebRTCModule.B(module, name);
                return;
            case 1:
                WebRTCModule.s(module, name);
                return;
            default:
                WebRTCModule.A(module, name);
                return;
        }
    }
}
