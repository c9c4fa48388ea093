/*
 * Kotlin Function0 that captures a GlimShareStore and an owner string and defers one store call
 * until invoke: kind 0 calls loadAvatar, 1 prune, 2 loadOpened, and any other kind open. The
 * call's return value is passed back as is.
 */
package app.dalderen.accountcrypto;

import kotlin.jvm.functions.Function0;

public final class ShareStoreSupplier implements Function0 {
    public final int kind;
    public final GlimShareStore store;
    public final String owner;

    public ShareStoreSupplier(GlimShareStore store, String owner, int kind) {
        this.kind = kind;
        this.store = store;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return GlimShareStore.loadAvatar(store, owner);
            case 1: return GlimShareStore.prune(store, owner);
            case 2: return GlimShareStore.loadOpened(store, owner);
            default: return GlimShareStore.open(store, owner);
        }
    }
}
