/*
 * Runnable holding an untyped target and two untyped arguments. On run it casts them for one of
 * three static methods, chosen by kind, and calls it.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public final class PeerConnectionTaskRunnable implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public PeerConnectionTaskRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        Object target = this.target;
        // kind 0 needs a PeerConnectionObserver, an RtpReceiver and a MediaStream array; 1 a
        // WebRTCModule$3, a PeerConnection and a Promise; any other value a WebRTCModule, a String
        // and a ReadableArray. Only these casts check the types, so a wrong pairing surfaces as
        // ClassCastException when run executes.
        switch (kind) {
            case 0:
                PeerConnectionObserver.d((PeerConnectionObserver) target, (RtpReceiver) first, (MediaStream[]) second);
                return;
            case 1:
                WebRTCModule$3.b((WebRTCModule$3) target, (PeerConnection) first, (Promise) second);
                return;
            default:
                WebRTCModule.y((WebRTCModule) target, (String) first, (ReadableArray) second);
                return;
        }
    }
}
