/*
 * Declares a Transformer2 that can also take a value for a given property on a target object.
 */
package app.dalderen.pipeline;

import kotlin.reflect.KProperty;

public interface Sink extends Transformer2 {
    public void accept(Object target, KProperty callable, Object value);
}
