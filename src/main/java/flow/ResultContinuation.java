/*
 * Resume frame for ValueFlow.collect. It keeps the resumed value, sets the sign bit of label and
 * re-enters collect with itself, passing back whatever collect returns.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class ResultContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public Object element;
   public Collector collector;
   public final ValueFlow owner;

   public ResultContinuation(ValueFlow owner, Continuation continuation) {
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
