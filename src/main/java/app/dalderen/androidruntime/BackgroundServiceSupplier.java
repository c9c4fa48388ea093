/*
 * Defers one of two calls on a background service until invoke(): kind 0 builds the direct client,
 * and any other kind releases the wake lock.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function0;

/** Function0 adapter over a background service instance, dispatched by kind. */
public final class BackgroundServiceSupplier implements Function0 {
    public final GlimBackgroundService service;
    public final int kind;
    /**
     * Argument order is service, then kind.
     */
    public BackgroundServiceSupplier(GlimBackgroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }
    @Override
    public final Object invoke() {
        return kind == 0 ? GlimBackgroundService.buildDirectClient(service) : GlimBackgroundService.releaseWakeLock(service);
    }
}
