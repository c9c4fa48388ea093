/*
 * Runnable holding an untyped target and three untyped arguments. On run it casts them to the
 * types one of four static methods expects and calls it. The constructor cannot check those types,
 * so a wrong combination for a kind fails with ClassCastException only when run executes.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.util.function.Consumer;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class ModuleTaskRunnable implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public ModuleTaskRunnable(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        Object target = this.target;
        // kind 0 expects a WebRTCModule$2 target with a SessionDescription, PeerConnection and
        // Promise; 1 a WebRTCModule with a String, ReadableMap and Promise; 2 a WebRTCModule with
        // a ReadableMap and two Callbacks; any other kind a WebRTCView with a WebRTCModule, String
        // and Consumer.
        switch (kind) {
            case 0:
                WebRTCModule$2.b((WebRTCModule$2) target, (SessionDescription) first, (PeerConnection) second, (Promise) third);
                return;
            case 1:
                WebRTCModule.z((WebRTCModule) target, (String) first, (ReadableMap) second, (Promise) third);
                return;
            case 2:
                WebRTCModule.K((WebRTCModule) target, (ReadableMap) first, (Callback) second, (Callback) third);
                return;
            default:
                // The Consumer cast here is java.util.function.Consumer, as imported in this file.
                WebRTCView.a((WebRTCView) target, (WebRTCModule) first, (String) second, (Consumer) third);
                return;
        }
    }
}
