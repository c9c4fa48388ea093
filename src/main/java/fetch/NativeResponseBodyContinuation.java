/*
 * Resume frame for NativeResponse.w0. It records the resumed result, sets the sign bit of label
 * and re-enters w0 with the stored response and itself, returning whatever w0 returns.
 */
package fetch;

import continuation.ContinuationBase;

import expo.modules.fetch.NativeResponse;

import streams.StreamSource;

public final class NativeResponseBodyContinuation extends ContinuationBase {
   public StreamSource source;
   public Object result;
   public int label;
   public final NativeResponse response;

   public NativeResponseBodyContinuation(NativeResponse response, ContinuationBase continuation) {
      super(continuation);
      this.response = response;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return NativeResponse.w0(this.response, null, this);
   }
}
