/*
 * RTCStatsCollectorCallback that holds a Promise and, when stats arrive, passes the promise and
 * the report to one of three static PeerConnectionObserver methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Promise;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class StatsReportCallback implements RTCStatsCollectorCallback {
    public final Promise promise;
    public final int kind;

    public StatsReportCallback(int kind, Promise promise) {
        this.kind = kind;
        this.promise = promise;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        int kind = this.kind;
        Promise promise = this.promise;
        // kind 0 calls l, 1 calls a, and any other kind calls e; each delivery reaches exactly one
        // of them.
        switch (kind) {
            case 0:
                PeerConnectionObserver.l(promise, report);
                return;
            case 1:
                PeerConnectionObserver.a(promise, report);
                return;
            default:
                PeerConnectionObserver.e(promise, report);
                return;
        }
    }
}
