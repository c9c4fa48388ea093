package app.dalderen.accountcrypto;

// Runs one ArchiveHistoryWorker step, selected by kind.
public final class ArchiveHistoryTask implements Runnable {
    public final int kind;
    public final ArchiveHistoryWorker worker;
    public final String value;

    public ArchiveHistoryTask(ArchiveHistoryWorker worker, String value, int kind) {
        this.kind = kind;
        this.worker = worker;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 and any other kind, not just 1, both finish the worker's close of the id.
        switch (this.kind) {
            case 0: worker.finishClose(value); return;
            default: worker.finishClose(value); return;
        }
    }
}
