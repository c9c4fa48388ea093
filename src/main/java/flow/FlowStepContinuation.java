/*
 * Resume frame for ChannelBackedFlow.collectTo. After storing the value and setting the sign bit
 * of label, it re-enters collectTo with itself and passes its result straight back.
 */
package flow;

import channels.ProducerHandle;

import continuation.ContinuationBase;

public final class FlowStepContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public ProducerHandle producer;
   public final ChannelBackedFlow owner;

   public FlowStepContinuation(ChannelBackedFlow owner, ContinuationBase continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object value) {
      this.value = value;
      this.label |= Integer.MIN_VALUE;
      return this.owner.collectTo(null, this);
   }
}
