/*
 * Resume frame for StepCollector.emit. It stores the resumed value, sets the sign bit on label and
 * returns whatever emit returns when re-entered with itself.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class CollectStepContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public final StepCollector owner;

   public CollectStepContinuation(StepCollector owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      this.value = value;
      this.label |= Integer.MIN_VALUE;
      return this.owner.emit(null, this);
   }
}
