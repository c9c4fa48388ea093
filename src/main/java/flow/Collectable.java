/*
 * A single suspending collect method that takes a Collector.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface Collectable {
   Object collect(Collector collector, Continuation continuation);
}
