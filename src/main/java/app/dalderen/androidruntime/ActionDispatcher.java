/*
 * Defers one of five static calls until invoke() runs, passing the two stored objects as
 * arguments. Kind picks the call, and the caller must pair it with objects of the matching types,
 * since each branch casts them.
 */
package app.dalderen.androidruntime;

import android.app.PendingIntent;
import android.content.pm.PackageInstaller;
import android.media.AudioFocusRequest;

import com.facebook.react.ReactInstanceManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Function0 adapter for static two-argument actions, dispatched by kind. */
public final class ActionDispatcher implements Function0 {
    public final Object first;
    public final Object second;
    /**
     * Kinds 0 to 3 select a branch; any other value falls to the default unbindListener call.
     */
    public final int kind;
    public ActionDispatcher(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
    /**
     * A wrong pairing of kind and field types fails here with ClassCastException, not at
     * construction.
     */
    @Override public final Object invoke() {
        switch (kind) {
            case 0: return SigningUpdateController$install$2$5$1$2.commitSession((PackageInstaller.Session) first, (PendingIntent) second);
            case 1: return GlimPushWorkService.removeReactListener((ReactInstanceManager) first, (GlimPushWorkService$add$listener$2) second);
            case 2: return RecordingAudioFocus.abandonRequest((RecordingAudioFocus) first, (AudioFocusRequest) second);
            // Unlike the other branches, this one passes second before first, so callers store the
            // RecordingAudioFocus in second and the Function0 in first.
            case 3: return RecordingAudioFocus.isAllowed((RecordingAudioFocus) second, (Function0) first);
            default: return SigningUpdateController.unbindListener((SigningUpdateController) first, (Function1) second);
        }
    }
}
