/*
 * A coroutine context element keyed by PreHandlerKey.KEY whose volatile _preHandler field starts
 * out referring to itself.
 */
package ui.handlers;

import jobs.PreHandlerKey;

public final class DefaultPreHandler extends coroutinecontext.ContextElementBase implements coroutinecontext.ContextElement {
    private volatile Object _preHandler = this;

    public DefaultPreHandler() {
        super(PreHandlerKey.KEY);
    }
}
