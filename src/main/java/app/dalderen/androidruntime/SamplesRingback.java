/*
 * Wraps one of five static single-argument calls in a Function0; the stored value is cast to
 * whatever the chosen call needs, from a short array to a module.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function0;

/** Function0 adapter for static single-argument callbacks, dispatched by kind. */
public final class SamplesRingback implements Function0 {
    public final Object value;
    public final int kind;
    public SamplesRingback(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
    @Override public final Object invoke() {
        switch (kind) {
            // The short array reference is passed on as stored.
            case 0: return AndroidAudioEngine.identityPcm((short[]) value);
            case 1: return AndroidReceptionWork.canRunInBackground((AndroidReceptionWork) value);
            case 2: return AndroidRuntimeState.removeListener((String) value);
            case 3: return AndroidRuntimeState.clearReceptionWork((Function0) value);
            // Any kind other than 0 to 3 expects a SvoiSigningUpdaterModule.
            default: return SvoiSigningUpdaterModule.resolveActivity((SvoiSigningUpdaterModule) value);
        }
    }
}
