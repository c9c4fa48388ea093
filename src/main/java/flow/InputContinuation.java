/*
 * Resume frame for RelayCollector.emit. The incoming result is kept in stage rather than value;
 * then label gets its sign bit and emit is called again with this frame.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class InputContinuation extends ContinuationBase {
   public Object value;
   public final RelayCollector owner;
   public Object stage;
   public int label;
   public RelayCollector receiver;

   public InputContinuation(RelayCollector owner, Continuation continuation) {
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
