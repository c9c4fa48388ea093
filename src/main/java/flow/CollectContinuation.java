/*
 * Resume frame for GuardedFlow.collect. Unlike the sibling frames, it ignores what collect returns
 * and always reports COROUTINE_SUSPENDED to its caller, so the caller waits to be resumed instead
 * of taking a direct result.
 */
package flow;

import continuation.ContinuationBase;

import intrinsics.CoroutineState;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Job;

public final class CollectContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public ReferenceHolder holder;
   public Job job;
   public Object value;
   public GuardedFlow receiver;
   public Collector collector;
   public final GuardedFlow owner;

   public CollectContinuation(GuardedFlow owner, Continuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      this.owner.collect(null, this);
      return CoroutineState.COROUTINE_SUSPENDED;
   }
}
