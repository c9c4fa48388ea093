/*
 * Resume frame for RetryingFlow.collect. It saves the resumed value, sets the sign bit of label
 * and calls collect again with itself, passing its result straight back.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class TimeoutContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public RetryingFlow receiver;
   public Collector collector;
   public Throwable error;
   public long attempt;
   public final RetryingFlow owner;

   public TimeoutContinuation(RetryingFlow owner, Continuation continuation) {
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
