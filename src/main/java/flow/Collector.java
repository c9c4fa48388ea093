/*
 * Takes values one at a time through a suspending emit method.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface Collector {
   Object emit(Object value, Continuation continuation);
}
