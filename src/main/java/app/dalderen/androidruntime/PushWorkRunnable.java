/*
 * Posts the start of a push work item: run() hands the work, service and React context to
 * startWhenReady of listener 1 for kind 0, or of listener 2 for any other kind.
 */
package app.dalderen.androidruntime;

import com.facebook.react.bridge.ReactContext;

/** Starts push work through one of the two React context listeners, chosen by kind. */
public final class PushWorkRunnable implements Runnable {
    public final GlimPushWorkService.Work work;
    public final GlimPushWorkService service;
    /**
     * All three fields are passed through unchanged; run() adds no logic of its own.
     */
    public final ReactContext context;
    public final int kind;
    public PushWorkRunnable(GlimPushWorkService.Work work, GlimPushWorkService service, ReactContext context, int kind) {
        this.work = work;
        this.service = service;
        this.context = context;
        this.kind = kind;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: GlimPushWorkService$add$listener$1.startWhenReady(work, service, context); break;
            default: GlimPushWorkService$add$listener$2.startWhenReady(work, service, context);
        }
    }
}
