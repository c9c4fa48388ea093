/*
 * Resume frame for CheckedFlow.collect. When resumed it keeps the value, sets the sign bit in
 * label and re-enters collect with null and itself, handing back whatever collect returns.
 */
package flow;

import continuation.ContinuationBase;

import flowinternal.CheckedCollector;

import kotlin.coroutines.Continuation;

public final class StageContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public CheckedFlow receiver;
   public Collector collector;
   public CheckedCollector checkedCollector;
   public final CheckedFlow owner;

   public StageContinuation(CheckedFlow owner, Continuation continuation) {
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
