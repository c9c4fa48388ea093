/*
 * Turns one of three String checks on a GlimMediaV2SegmentCrypto into a one-argument Kotlin
 * predicate, picked by kind: downloaded reference, stored key or sealed reference.
 */
package app.dalderen.media;

import kotlin.jvm.functions.Function1;

public final class SegmentCryptoPredicate implements Function1 {
    public final int kind;
    public final GlimMediaV2SegmentCrypto crypto;

    public SegmentCryptoPredicate(GlimMediaV2SegmentCrypto crypto, int kind) {
        this.kind = kind;
        this.crypto = crypto;
    }

    @Override
    public final Object invoke(Object p0) {
        boolean result;
        switch (this.kind) {
            case 0: result = GlimMediaV2SegmentCrypto.hasDownloadedReference(crypto, (String) p0); break;
            case 1: result = GlimMediaV2SegmentCrypto.hasStoredKey(crypto, (String) p0); break;
            default: result = GlimMediaV2SegmentCrypto.hasSealedReference(crypto, (String) p0); break;
        }
        // Function1 returns Object, so the primitive result is boxed; Boolean.valueOf hands back
        // the shared TRUE or FALSE instance.
        return Boolean.valueOf(result);
    }
}
