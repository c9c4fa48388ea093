/*
 * GetUserMediaImpl.BiConsumer that, on accept, casts its two arguments to a String and an
 * ArrayList and forwards them, with a stored object, to one of two static GetUserMediaImpl
 * methods.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.bridge.Callback;

import java.util.ArrayList;

public final class UserMediaBiConsumer implements GetUserMediaImpl.BiConsumer {
    public final int kind;
    public final Object module;

    public UserMediaBiConsumer(int kind, Object module) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public final void accept(Object first, Object second) {
        int kind = this.kind;
        Object module = this.module;
        // kind 0 requires the stored object to be a GetUserMediaImpl and calls b; any other kind
        // requires a Callback and calls a.
        switch (kind) {
            case 0:
                GetUserMediaImpl.b((GetUserMediaImpl) module, (String) first, (ArrayList) second);
                return;
            default:
                GetUserMediaImpl.a((Callback) module, (String) first, (ArrayList) second);
                return;
        }
    }
}
