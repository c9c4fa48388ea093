/*
 * Kotlin Function1 tied to a GlimShareActivity. Kind 0 treats the argument as an OkHttp Call for
 * dismissCall, and other kinds treat it as a String for isAllowed. An argument of the wrong type
 * for the kind fails the cast.
 */
package app.dalderen.accountcrypto;

import kotlin.jvm.functions.Function1;

import okhttp3.Call;

public final class ShareActivityFunction implements Function1 {
    public final int kind;
    public final GlimShareActivity activity;

    public ShareActivityFunction(GlimShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(final Object value) {
        switch (this.kind) {
            case 0: return GlimShareActivity.dismissCall(activity, (Call) value);
            default: return GlimShareActivity.isAllowed(activity, (String) value);
        }
    }
}
