/*
 * Declares one operation that turns an input into an output for a given Kotlin property.
 */
package app.dalderen.pipeline;

import kotlin.reflect.KProperty;

public interface Transformer2 {
    public Object transform(KProperty callable, Object input);
}
