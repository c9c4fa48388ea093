/*
 * Wraps one of six static single-argument calls in a Function1; invoke() casts its argument to the
 * type the chosen call expects.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function1;

/** Function1 adapter for static single-argument callbacks, dispatched by kind. */
public final class AudioFocusPolicy implements Function1 {
    public final int kind;
    public AudioFocusPolicy(int kind) { this.kind = kind; }
    @Override public final Object invoke(Object value) {
        switch (kind) {
            // Kinds 0, 4 and the default expect a Byte; kinds 1 to 3 expect a String, and a
            // mismatch throws ClassCastException.
            case 0: return SigningUpdateController$install$2$5$1$1.formatHexByte((Byte) value);
            case 1: return AndroidReceptionWork.noopCallback((String) value);
            case 2: return AndroidRuntimeState.notifyRecordingAudioLost((String) value);
            case 3: return GlimReceptionDiagnosticStore.recordStage((String) value);
            case 4: return SigningUpdateController.formatHexByte((Byte) value);
            default: return SigningUpdateManifestKt.toHexByte((Byte) value);
        }
    }
}
