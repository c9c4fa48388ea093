/*
 * Collector whose emit ignores its value and always throws the stored Throwable.
 */
package flow;

import kotlin.coroutines.Continuation;

public final class ThrowingCollector implements Collector {
   public final Throwable e;

   public ThrowingCollector(Throwable e) {
      this.e = e;
   }

   @Override
   public final Object emit(Object value, Continuation continuation) {
      try {
         throw this.e;
      } catch (Throwable thrown) {
         // Routing through sneakyThrow lets checked exceptions escape without a throws clause; a
         // null e makes the throw raise NullPointerException, which is rethrown the same way.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
