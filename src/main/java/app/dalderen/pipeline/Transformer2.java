package app.dalderen.pipeline;

import Oc.s_2;

/**
 * transform takes the callable first and the input second.
 */
public interface Transformer2 {
    public Object transform(s_2 callable, Object input);
}
