/*
 * Runs one of two module actions chosen by variant and returns Unit. Variant 0 hands the
 * container's c a new S_2 wrapping the module's cookie handler. Every other value, negatives
 * included, calls the container's e and then cancels the module's coroutine scope.
 */
package fetch;

import android.util.Log;

import callbacks.CancelCallback;

import com.facebook.imagepipeline.producers.S_2;

import expo.modules.fetch.ExpoFetchModule;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import scopes.ScopeCancellation;

public final class CookieResetAction implements Function0 {
   public final int variant;
   public final ExpoFetchModule module;

   public CookieResetAction(ExpoFetchModule module, int variant) {
      this.variant = variant;
      this.module = module;
   }

   @Override
   public final Object invoke() {
      switch(this.variant) {
      case 0:
         this.module.getCookieJarContainer().c(new S_2(this.module.getCookieHandler()));
         return Unit.INSTANCE;
      default:
         this.module.getCookieJarContainer().e();

         try {
            ScopeCancellation.cancel(this.module.getModuleCoroutineScope(), new CancelCallback(1));
         } catch (IllegalStateException e) {
            Log.e(ExpoFetchModule.TAG, "The scope does not have a job in it");
         }

         return Unit.INSTANCE;
      }
   }
}
