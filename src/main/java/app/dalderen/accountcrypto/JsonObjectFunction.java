/*
 * Turns a captured JSONObject plus a String argument into a Kotlin Function1 routed by kind: 0
 * goes to GlimShareActivity.dismiss, 1 to GlimRecoveryProtocol.canonical, and others to
 * GlimSecureStore's archiveTombstoneEnvelopeId.
 */
package app.dalderen.accountcrypto;

import app.dalderen.securemessaging.GlimRecoveryProtocol;
import app.dalderen.securemessaging.GlimSecureStore;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class JsonObjectFunction implements Function1 {
    public final int kind;
    public final JSONObject json;

    public JsonObjectFunction(JSONObject json, int kind) {
        this.kind = kind;
        this.json = json;
    }

    @Override
    public final Object invoke(final Object value) {
        // Every branch casts the argument to String, so a non-String argument throws
        // ClassCastException.
        switch (this.kind) {
            case 0: return GlimShareActivity.dismiss(json, (String) value);
            case 1: return GlimRecoveryProtocol.canonical(json, (String) value);
            default: return GlimSecureStore.Companion.archiveTombstoneEnvelopeId(json, (String) value);
        }
    }
}
