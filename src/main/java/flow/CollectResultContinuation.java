/*
 * Resume frame for RelayCollector.emit. The resumed result goes into stage, not value; then the
 * sign bit is set on label and emit is re-entered with this frame.
 */
package flow;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class CollectResultContinuation extends ContinuationBase {
   public Object value;
   public final RelayCollector owner;
   public Object stage;
   public int label;
   public Collector collector;

   public CollectResultContinuation(RelayCollector owner, Continuation continuation) {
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
