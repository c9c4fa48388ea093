/*
 * Wraps one of six static no-argument calls in a Function0 chosen by kind, so the call can be
 * passed around and run later.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function0;

/** Function0 adapter for static callbacks without arguments, dispatched by kind. */
public final class AudioCallbacks implements Function0 {
    /**
     * Kinds 0 to 4 pick a branch; any other value runs OutgoingRingback.defaultClock.
     */
    public final int kind;
    public AudioCallbacks(int kind) { this.kind = kind; }
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return AndroidAudioEngine.defaultRingbackPcm();
            case 1: return AndroidRuntimeState.canBeginRecordingAudio();
            case 2: return AndroidRuntimeState.emitAudioChanged();
            case 3: return GlimReceptionDiagnosticStore.elapsedRealtime();
            case 4: return OutgoingRingback.defaultPcm();
            default: return OutgoingRingback.defaultClock();
        }
    }
}
