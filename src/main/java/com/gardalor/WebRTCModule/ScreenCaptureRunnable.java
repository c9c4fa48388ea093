/*
 * Runnable that binds an untyped target and two ints, and on run passes them to one of two static
 * methods, chosen by kind.
 */
package com.gardalor.WebRTCModule;

public final class ScreenCaptureRunnable implements Runnable {
    public final int firstValue;
    public final int secondValue;
    public final Object target;
    public final int kind;

    public ScreenCaptureRunnable(Object target, int firstValue, int secondValue, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int secondValue = this.secondValue;
        int firstValue = this.firstValue;
        Object target = this.target;
        // kind 0 casts the target to ScreenCaptureController$1 for its method a; any other kind
        // casts it to WebRTCView for e. Both calls keep the ints in the order (firstValue,
        // secondValue).
        switch (kind) {
            case 0:
                ScreenCaptureController$1.a((ScreenCaptureController$1) target, firstValue, secondValue);
                return;
            default:
                WebRTCView.e((WebRTCView) target, firstValue, secondValue);
                return;
        }
    }
}
