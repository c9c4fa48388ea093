/*
 * Runnable that stores a kind, a target and one argument, and on run casts both and calls one of
 * eleven static methods, seven of them on PeerConnectionObserver. Kinds 0 to 6 pass a
 * PeerConnectionObserver with one peer-connection value: an RtpReceiver, a DataChannel, an ICE
 * connection state, an ICE gathering state, a peer connection state, an IceCandidate or a
 * signaling state. Kinds 7 to 9 and the default reach other classes, so the target is not always
 * an observer.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.util.function.Consumer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

public final class PeerConnectionEventRunnable implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    /**
     * Unlike most task classes here, this one takes kind first; CameraStartRunnable keeps an
     * instance of it as its task field.
     */
    public PeerConnectionEventRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0:
                PeerConnectionObserver.g((PeerConnectionObserver) target, (RtpReceiver) argument);
                return;
            case 1:
                PeerConnectionObserver.k((PeerConnectionObserver) target, (DataChannel) argument);
                return;
            case 2:
                PeerConnectionObserver.b((PeerConnectionObserver) target, (PeerConnection.IceConnectionState) argument);
                return;
            case 3:
                PeerConnectionObserver.f((PeerConnectionObserver) target, (PeerConnection.IceGatheringState) argument);
                return;
            case 4:
                PeerConnectionObserver.j((PeerConnectionObserver) target, (PeerConnection.PeerConnectionState) argument);
                return;
            case 5:
                PeerConnectionObserver.i((PeerConnectionObserver) target, (IceCandidate) argument);
                return;
            case 6:
                PeerConnectionObserver.c((PeerConnectionObserver) target, (PeerConnection.SignalingState) argument);
                return;
            // kind 7 treats the target as a PeerConnection and the argument as a Promise for
            // WebRTCModule$5.a.
            case 7:
                WebRTCModule$5.a((PeerConnection) target, (Promise) argument);
                return;
            // kind 8 pairs a CameraCaptureController with a ReadableMap, and kind 9 pairs a
            // WebRTCModule with a Callback.
            case 8:
                CameraCaptureController.b((CameraCaptureController) target, (ReadableMap) argument);
                return;
            case 9:
                WebRTCModule.C((WebRTCModule) target, (Callback) argument);
                return;
            // Any kind outside 0 to 9 treats the target as a java.util.function.Consumer and the
            // argument as a VideoTrack; a mismatched pair throws ClassCastException here.
            default:
                WebRTCView.i((Consumer) target, (VideoTrack) argument);
                return;
        }
    }
}
