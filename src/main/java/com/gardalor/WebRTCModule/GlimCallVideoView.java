/*
 * A WebRTCView set up at construction with cover scaling, optional mirroring and a z-order, then
 * bound to the given stream URL.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.ReactContext;

public final class GlimCallVideoView extends WebRTCView {
    public GlimCallVideoView(ReactContext reactContext, String streamURL, boolean mirror, boolean zOrderOnTop) {
        super(reactContext);
        setObjectFit("cover");
        setMirror(mirror);
        // true maps to z-order 1, false to 0.
        setZOrder(zOrderOnTop ? 1 : 0);
        setStreamURL(streamURL);
    }
}
