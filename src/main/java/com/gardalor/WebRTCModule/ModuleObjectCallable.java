/*
 * Callable that binds a WebRTCModule, an int id and one untyped value. On call it casts the value
 * to the type the chosen static WebRTCModule method expects and returns that method's result, so
 * callers must pair each kind with a value of the matching type.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.Callable;

import org.webrtc.PeerConnection;

public final class ModuleObjectCallable implements Callable {
    public final int id;
    public final int kind;
    public final WebRTCModule module;
    public final Object value;

    public ModuleObjectCallable(WebRTCModule module, int id, Object value, int kind) {
        this.kind = kind;
        this.module = module;
        this.id = id;
        this.value = value;
    }

    @Override
    public final Object call() {
        // kind 0 expects a ReadableMap for f, kind 1 a String for E, and any other kind an
        // RTCConfiguration for p. A mismatched value throws ClassCastException from call, not from
        // the constructor.
        switch (this.kind) {
            case 0: {
                WebRTCModule module = this.module;
                int id = this.id;
                ReadableMap map = (ReadableMap) this.value;
                return WebRTCModule.f(module, id, map);
            }
            case 1: {
                WebRTCModule module = this.module;
                int id = this.id;
                String text = (String) this.value;
                // E takes the id before the module, unlike f and p.
                return WebRTCModule.E(id, module, text);
            }
            default: {
                WebRTCModule module = this.module;
                int id = this.id;
                PeerConnection.RTCConfiguration configuration = (PeerConnection.RTCConfiguration) this.value;
                return WebRTCModule.p(module, id, configuration);
            }
        }
    }
}
