/*
 * Defers an install session step keyed by session id: kind 0 abandons the session on a
 * PackageInstaller, and other kinds ask the controller whether it owns the session.
 */
package app.dalderen.androidruntime;

import android.content.pm.PackageInstaller;

import kotlin.jvm.functions.Function0;

/** Install session callback taking a session id, dispatched by kind. */
public final class InstallCallable implements Function0 {
    /**
     * Its type depends on kind: PackageInstaller for 0, SigningUpdateController otherwise.
     */
    public final Object target;
    public final int sessionId;
    public final int kind;
    public InstallCallable(Object target, int sessionId, int kind) {
        this.target = target;
        this.sessionId = sessionId;
        this.kind = kind;
    }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return SigningUpdateController$install$2.abandonSession((PackageInstaller) target, sessionId);
            default: return SigningUpdateController$install$2.hasOwnedSession((SigningUpdateController) target, sessionId);
        }
    }
}
