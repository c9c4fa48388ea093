/*
 * Holds the state of a suspended call to ReceptionWorkRunnable.createReactHost. On resume it
 * stores the result, marks resultFlags, and calls createReactHost again with itself as the
 * continuation.
 */
package app.dalderen.reactnative;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReactHostContinuation extends ContinuationImpl {
    public String tag;
    public int resultFlags;
    public Object result;
    public final ReceptionWorkRunnable owner;

    public ReactHostContinuation(ReceptionWorkRunnable owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // ORing in Integer.MIN_VALUE sets only the top bit and leaves the lower bits of
        // resultFlags unchanged.
        this.resultFlags |= Integer.MIN_VALUE;
        return ReceptionWorkRunnable.createReactHost(this.owner, null, false, this);
    }
}
