/*
 * Coroutine body of arity two that runs a TransportCallable once it is started in a
 * CoroutineScope. Every fresh instance copies kind, but both kinds follow identical steps. invoke
 * builds a new instance bound to the given continuation and runs its body at once. The body checks
 * the resume value and then calls the block, and its return value is not used.
 */
package app.convert;

import common.CrashReporter;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class TransportContinuation extends SuspendLambda implements Function2 {
    public final int kind;
    public final TransportCallable block;

    public TransportContinuation(TransportCallable transportCallable, Continuation continuation, int i) {
        // The 2 is the lambda arity, matching the scope and continuation that invoke receives.
        super(2, continuation);
        this.kind = i;
        this.block = transportCallable;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                // The obj argument is ignored; only the block and kind carry over to the new
                // instance.
                return new TransportContinuation(this.block, continuation, 0);
            default:
                return new TransportContinuation(this.block, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                {
                    TransportContinuation continuation = (TransportContinuation) create((CoroutineScope) obj, (Continuation) obj2);
                    Unit unit = Unit.INSTANCE;
                    // The body has no suspension point, so it finishes before invoke returns Unit.
                    continuation.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    TransportContinuation continuation = (TransportContinuation) create((CoroutineScope) obj, (Continuation) obj2);
                    Unit unit = Unit.INSTANCE;
                    continuation.invokeSuspend(unit);
                    return unit;
                }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                {
                    // The resume value goes to CrashReporter.throwOnFailure before the block runs.
                    CrashReporter.throwOnFailure(obj);
                    // Anything the block returns, including a transport result for kind 1, is
                    // discarded here.
                    this.block.invoke();
                    return unit;
                }
            default:
                {
                    CrashReporter.throwOnFailure(obj);
                    this.block.invoke();
                    return unit;
                }
        }
    }
}
