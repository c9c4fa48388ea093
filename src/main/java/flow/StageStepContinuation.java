/*
 * Resume frame for StepCollector.emit. It stores the resumed value, ORs the sign bit into label
 * and re-enters emit with this frame, returning its outcome unchanged.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class StageStepContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public StepCollector receiver;
   public final StepCollector owner;

   public StageStepContinuation(StepCollector owner, Continuation continuation) {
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
