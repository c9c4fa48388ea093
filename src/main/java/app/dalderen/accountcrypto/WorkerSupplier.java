/*
 * Kotlin Function0 over two untyped slots whose meaning depends on kind. Kind 0 enqueues a
 * LocalCryptoWorker.Job on a LocalCryptoWorker, kind 1 enqueues a String on an
 * ArchiveHistoryWorker, and other kinds call ArchiveHistoryWorker.openUpgrade.
 */
package app.dalderen.accountcrypto;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class WorkerSupplier implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public WorkerSupplier(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: return LocalCryptoWorker.enqueue((LocalCryptoWorker) this.first, (LocalCryptoWorker.Job) this.second);
            case 1: return ArchiveHistoryWorker.enqueue((ArchiveHistoryWorker) this.first, (String) this.second);
            // The slot order is reversed here: first holds the Function1 and second holds the
            // worker.
            default: return ArchiveHistoryWorker.openUpgrade((Function1) this.first, (ArchiveHistoryWorker) this.second);
        }
    }
}
