/*
 * Runnable that binds a WebRTCModule, an int id and a string, and on run forwards them to one of
 * two static WebRTCModule methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

public final class ModuleIntStringRunnable implements Runnable {
    public final int id;
    public final int kind;
    public final WebRTCModule module;
    public final String value;

    /**
     * The constructor takes (module, id, value, kind), while n and q take (id, module, value).
     */
    public ModuleIntStringRunnable(WebRTCModule module, int id, String value, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String value = this.value;
        int id = this.id;
        WebRTCModule module = this.module;
        // kind 0 calls n; any other kind calls q.
        switch (kind) {
            case 0:
                WebRTCModule.n(id, module, value);
                return;
            default:
                WebRTCModule.q(id, module, value);
                return;
        }
    }
}
