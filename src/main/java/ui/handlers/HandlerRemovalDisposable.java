package ui.handlers;

import jobs.ScheduledRunnable;
import jobs.WindowInsetsListener;

/**
 * Disposable handle to remove the given runnable from a handler's scheduled messages.
 */
public final class HandlerRemovalDisposable implements WindowInsetsListener {
    public final SupplierDispatcher host;
    public final ScheduledRunnable runnable;

    /**
     * Creates a new disposable handle for a runnable posted to the dispatcher's handler.
     *
     * @param host the dispatcher whose handler holds the runnable.
     * @param runnable the runnable to remove on dispose.
     */
    public HandlerRemovalDisposable(SupplierDispatcher host, ScheduledRunnable runnable) {
        this.host = host;
        this.runnable = runnable;
    }

    @Override
    public final void dispose() {
        // Drops only pending posts of this runnable; one already running keeps going, and calling
        // dispose again changes nothing.
        host.handler.removeCallbacks(runnable);
    }
}
