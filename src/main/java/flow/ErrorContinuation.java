/*
 * Resume frame for the static FlowOps.catchErrors. It stores the value, sets the sign bit of label
 * and re-enters catchErrors with three nulls and itself.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class ErrorContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public Throwable error;

   public ErrorContinuation(Continuation continuation) {
      super(continuation);
   }

   @Override
   public final Object invokeSuspend(Object value) {
      this.value = value;
      this.label |= Integer.MIN_VALUE;
      return FlowOps.catchErrors(null, null, null, this);
   }
}
