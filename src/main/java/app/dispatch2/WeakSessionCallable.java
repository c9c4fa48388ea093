/*
 * Notifies the session that a controller is ready, reaching the session through a weak reference
 * held by service. If the reference yields null, nothing is notified; run returns
 * ImmediateResult.EMPTY either way.
 */
package app.dispatch2;

import com.google.common.util.concurrent.ListenableFuture;

import common.PlayerCommands;
import concurrent.ImmediateResult;

import java.lang.ref.WeakReference;

public final class WeakSessionCallable implements FutureSupplier {
    public final com.google.firebase.messaging.s_2 service;
    public final ControllerInfo controller;

    public WeakSessionCallable(com.google.firebase.messaging.s_2 service, ControllerInfo controllerInfo, PlayerCommands commands) {
        this.service = service;
        this.controller = controllerInfo;
    }

    @Override
    public final ListenableFuture run() {
        ClickActionListener session = (ClickActionListener)((WeakReference)this.service.Y_3).get();
        if (session != null) {
            session.onControllerReady(this.controller);
        }
        return ImmediateResult.EMPTY;
    }
}
