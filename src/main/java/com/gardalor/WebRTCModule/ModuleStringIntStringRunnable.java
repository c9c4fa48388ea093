/*
 * Runnable that binds a WebRTCModule, two strings and an int id, and on run passes them as
 * (module, value, id, value2) to one of two static WebRTCModule methods.
 */
package com.gardalor.WebRTCModule;

public final class ModuleStringIntStringRunnable implements Runnable {
    public final int id;
    public final int kind;
    public final WebRTCModule module;
    public final String value;
    public final String value2;

    /**
     * Both strings share a type, so passing them in the wrong order compiles without any error and
     * reaches the target swapped.
     */
    public ModuleStringIntStringRunnable(WebRTCModule module, String value, int id, String value2, int kind) {
        this.kind = kind;
        this.module = module;
        this.value = value;
        this.id = id;
        this.value2 = value2;
    }

    @Override
    public final void run() {
        // kind 0 calls x; any other kind calls u.
        switch (this.kind) {
            case 0: {
                int id = this.id;
                String value2 = this.value2;
                WebRTCModule.x(this.module, this.value, id, value2);
                return;
            }
            default: {
                int id = this.id;
                String value2 = this.value2;
                WebRTCModule.u(this.module, this.value, id, value2);
                return;
            }
        }
    }
}
