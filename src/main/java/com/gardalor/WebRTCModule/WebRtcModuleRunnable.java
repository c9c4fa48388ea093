/*
 * Runnable that binds a WebRTCModule and an int id, and on run forwards both to one of three
 * static WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

public final class WebRtcModuleRunnable implements Runnable {
    public final WebRTCModule module;
    public final int id;
    public final int kind;

    public WebRtcModuleRunnable(WebRTCModule module, int id, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        WebRTCModule module = this.module;
        int id = this.id;
        // kind 0 calls N, 1 calls e, and any other value calls F; all three take (module, id).
        switch (kind) {
            case 0:
                WebRTCModule.N(module, id);
                return;
            case 1:
                WebRTCModule.e(module, id);
                return;
            default:
                WebRTCModule.F(module, id);
                return;
        }
    }
}
