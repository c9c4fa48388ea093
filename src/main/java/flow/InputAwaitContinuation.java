/*
 * Resume frame for RelayCollector.emit. It stores the resumed result in stage, ORs the sign bit
 * into label and returns whatever emit yields when re-entered with this frame.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class InputAwaitContinuation extends ContinuationBase {
   public Object value;
   public final RelayCollector owner;
   public Object stage;
   public int label;
   public RelayCollector receiver;

   public InputAwaitContinuation(RelayCollector owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.stage = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.emit(null, this);
   }
}
