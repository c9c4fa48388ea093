/*
 * Resume frame for RetryingFlow.collect. It records the resumed value, flags label with its sign
 * bit and returns whatever collect gives when called again with this frame.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class StageAwaitContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public RelayCollector relay;
   public final RetryingFlow owner;

   public StageAwaitContinuation(RetryingFlow owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      this.value = value;
      this.label |= Integer.MIN_VALUE;
      return this.owner.collect(null, this);
   }
}
