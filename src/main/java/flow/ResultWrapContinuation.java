/*
 * Resume frame for AdapterCollector.emit. It records the resumed result, ORs the sign bit into
 * label and returns what emit yields when it is re-entered with this frame.
 */
package flow;

import adapters.AdapterCollector;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class ResultWrapContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public AdapterCollector receiver;
   public Object element;
   public final AdapterCollector owner;

   public ResultWrapContinuation(AdapterCollector owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.owner.emit(null, this);
   }
}
