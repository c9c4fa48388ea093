/*
 * Resume frame for FlowOperator.collect. It stores the value, sets the sign bit of label and
 * re-enters collect with itself, and whatever collect returns is passed straight back to the
 * caller.
 */
package flow;

import continuation.ContinuationBase;

import flowinternal.CheckedCollector;

import kotlin.coroutines.Continuation;

import app.imagepicker.loader.FlowOperator;

public final class ScopedCollectContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public CheckedCollector collector;
   public final FlowOperator owner;

   public ScopedCollectContinuation(FlowOperator owner, Continuation continuation) {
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
