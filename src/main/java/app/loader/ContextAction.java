/*
 * Binds a context and a data class so that the inherited build can create MediaStoreUriLoader
 * instances. Each abstract hook throws UnsupportedOperationException.
 */
package app.loader;

import android.content.Context;
import android.content.IntentFilter;

public final class ContextAction extends BaseAction {
    public ContextAction(Context context, Class cls) {
        // Sets kind 0, with owner holding the context and payload holding cls, which build casts
        // back.
        super(context, cls);
    }

    // Only the loader factory part of the base class is used here.
    @Override
    public IntentFilter createIntentFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onChange() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRemoved(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanup() {
        throw new UnsupportedOperationException();
    }
}
