/*
 * Binds an owner object and forwards one argument to one of three static calls chosen by kind.
 * These are wake lock acquisition with a Long, focus acquisition with a Function0, or updater
 * event forwarding with a Map.
 */
package app.dalderen.androidruntime;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Function1 adapter for callbacks bound to an owner object, dispatched by kind. */
public final class UpdaterErrorListener implements Function1 {
    public final Object value;
    public final int kind;
    public UpdaterErrorListener(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0: return GlimBackgroundService.acquireWakeLock((GlimBackgroundService) value, (Long) argument);
            case 1: return RecordingAudioFocus.acquireFocus((RecordingAudioFocus) value, (Function0) argument);
            // Any kind other than 0 or 1 expects a SvoiSigningUpdaterModule owner and a Map
            // argument.
            default: return SvoiSigningUpdaterModule.forwardUpdaterEvent((SvoiSigningUpdaterModule) value, (Map) argument);
        }
    }
}
