/*
 * Wraps one of two deferred calls in a Function0. The three-argument engine constructor prepares
 * the audio engine alert check, the other prepares a secure store call, and invoke() replays the
 * stored values.
 */
package app.dalderen.androidruntime;

import app.dalderen.securemessaging.GlimSecureStore;

import kotlin.jvm.functions.Function0;

/** Function0 adapter for the audio engine alert check or a secure store call; the constructor used sets the kind. */
public final class AlertGate implements Function0 {
    public final boolean flag;
    public final Object owner;
    public final Object extra;
    /**
     * Set only by the constructors, 0 for the engine form and 1 for the secure store form; flag,
     * owner and extra change meaning with it.
     */
    public final int kind;
    public AlertGate(boolean flag, AndroidAudioEngine engine, Function0 clock) {
        this.kind = 0;
        this.flag = flag;
        this.owner = engine;
        this.extra = clock;
    }
    public AlertGate(GlimSecureStore owner, String token, boolean isVideo) {
        this.kind = 1;
        this.owner = owner;
        this.extra = token;
        this.flag = isVideo;
    }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return AndroidAudioEngine.canPlayAlert(flag, (AndroidAudioEngine) owner, (Function0) extra);
            // Reached for kind 1, passing token and isVideo exactly as stored.
            default: return GlimSecureStore.beginInstance2((GlimSecureStore) owner, (String) extra, flag);
        }
    }
}
