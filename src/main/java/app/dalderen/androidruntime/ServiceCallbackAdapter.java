/*
 * Turns a one-argument Kotlin callback into a call on either GlimBackgroundService or
 * GlimReceptionDiagnosticLedger, passing along the start time captured when the adapter was built.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function1;

import okhttp3.Call;

public final class ServiceCallbackAdapter implements Function1 {
    public final int kind;
    public final Object owner;
    public final long startTime;

    public ServiceCallbackAdapter(Object owner, long startTime, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.startTime = startTime;
    }

    @Override
    public final Object invoke(Object p0) {
        // Kind 0 expects an okhttp Call as the argument; any other kind expects a ledger Event,
        // and a wrong owner or argument type fails the cast with ClassCastException.
        switch (this.kind) {
            case 0: return GlimBackgroundService.trackIdentityCall((GlimBackgroundService) owner, startTime, (Call) p0);
            default: return GlimReceptionDiagnosticLedger.handleEvent((GlimReceptionDiagnosticLedger) owner, startTime, (GlimReceptionDiagnosticLedger.Event) p0);
        }
    }
}
