/*
 * java.util.function.Consumer bound to one WritableArray. On accept it casts each element to the
 * RTP type for its kind and passes it, with that array, to a static SerializeUtils method.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.WritableArray;

import java.util.function.Consumer;

import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;

public final class SerializeConsumer implements Consumer {
    public final int kind;
    public final WritableArray array;

    public SerializeConsumer(WritableArray array, int kind) {
        this.kind = kind;
        this.array = array;
    }

    @Override
    public final void accept(Object value) {
        int kind = this.kind;
        WritableArray array = this.array;
        // kind 0 takes a CodecCapability for e, 1 a HeaderExtension for b, 2 an Encoding for c,
        // and any other value an RtpParameters.Codec for d. The same array instance goes with
        // every element, so one consumer can serve a whole loop or stream.
        switch (kind) {
            case 0:
                SerializeUtils.e(array, (RtpCapabilities.CodecCapability) value);
                return;
            case 1:
                SerializeUtils.b(array, (RtpParameters.HeaderExtension) value);
                return;
            case 2:
                SerializeUtils.c(array, (RtpParameters.Encoding) value);
                return;
            default:
                SerializeUtils.d(array, (RtpParameters.Codec) value);
                return;
        }
    }
}
