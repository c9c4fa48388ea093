/*
 * Captures a camera controller, an event task, four ints, a name, a capturer and a callback at
 * construction. When run, it hands all of them unchanged to the static CameraCaptureController.a,
 * so the call can be posted elsewhere and executed later.
 */
package com.gardalor.WebRTCModule;

import androidx.core.util.Consumer;

import org.webrtc.CameraVideoCapturer;

public final class CameraStartRunnable implements Runnable {
    public final CameraCaptureController controller;
    public final PeerConnectionEventRunnable task;
    /**
     * The four ints go to CameraCaptureController.a in order as first through fourth, and nothing
     * here checks them, so swapping constructor arguments silently changes which parameter gets
     * which value.
     */
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final String name;
    public final CameraVideoCapturer capturer;
    /**
     * This is the androidx.core.util Consumer, not the java.util.function Consumer used by other
     * classes in this package.
     */
    public final Consumer callback;

    public CameraStartRunnable(CameraCaptureController controller, PeerConnectionEventRunnable task, int first, int second, int third, int fourth, String name, CameraVideoCapturer capturer, Consumer callback) {
        this.controller = controller;
        this.task = task;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.name = name;
        this.capturer = capturer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Reads the final fields at run time, so every run of the same instance repeats the call
        // with identical arguments.
        CameraCaptureController.a(this.controller, this.task, this.first, this.second, this.third, this.fourth, this.name, this.capturer, this.callback);
    }
}
