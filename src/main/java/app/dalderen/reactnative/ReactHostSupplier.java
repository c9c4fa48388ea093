package app.dalderen.reactnative;

import kotlin.jvm.functions.Function0;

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
        // kind 0 yields the owner's React host. Every other kind returns null when the search over
        // owner.handlers finds no match.
        switch (this.kind) {
            case 0:
                return this.owner.hostProvider.getReactHost();
            default:
                ReceptionWorkRunnable owner = this.owner;
                if (Yd.k_2.f(Yd.k_2.l(uc.j_2.u(owner.handlers), new C5.b_2(4, owner))) != null) {
                    throw new ClassCastException();
                }
                return null;
        }
    }
}
