/*
 * Resume frame for the static FlowOps.emitAll, which has no owner object. It stores the value,
 * flags label and re-enters emitAll with null, null, false and itself.
 */
package flow;

import channels.ChannelCursor;
import channels.ChannelSource;

import continuation.ContinuationBase;

import kotlin.coroutines.Continuation;

public final class CollectWithOptionsContinuation extends ContinuationBase {
   public Object value;
   public int label;
   public ChannelCursor cursor;
   public boolean consume;
   public Collector collector;
   public ChannelSource source;

   public CollectWithOptionsContinuation(Continuation continuation) {
      super(continuation);
   }

   @Override
   public final Object invokeSuspend(Object value) {
      this.value = value;
      this.label |= Integer.MIN_VALUE;
      return FlowOps.emitAll(null, null, false, this);
   }
}
