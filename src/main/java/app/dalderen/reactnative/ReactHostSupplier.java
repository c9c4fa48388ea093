package app.dalderen.reactnative;

import expo.modules.core.interfaces.ReactActivityHandler;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.SequencesKt;

/**
 * What invoke returns depends on kind, which is fixed when the object is constructed.
 */
public final class ReactHostSupplier implements Function0 {
    public final int kind;

    public final ReceptionWorkRunnable owner;

    public ReactHostSupplier(ReceptionWorkRunnable owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // kind 0 yields the owner's React host. Every other kind yields the first delay-load handler
        // of owner.handlers, or null when none has one.
        switch (this.kind) {
            case 0:
                return this.owner.hostProvider.getReactHost();
            default:
                ReceptionWorkRunnable owner = this.owner;
                return SequencesKt.firstOrNull(SequencesKt.mapNotNull(CollectionsKt.asSequence(owner.handlers),
                        handler -> ((ReactActivityHandler) handler).getDelayLoadAppHandler(owner.activity, owner.getReactHost())));
        }
    }
}
