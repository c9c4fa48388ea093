package app.dalderen.pipeline;

import Oc.s_2;

/**
 * Implementers must provide both transform and the three-argument accept.
 */
public interface Sink extends Transformer2 {
    public void accept(Object target, s_2 callable, Object value);
}
