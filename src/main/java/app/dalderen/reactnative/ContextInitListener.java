package app.dalderen.reactnative;

import B1.u_2;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs when a ReactContext is initialized.
 */
public final class ContextInitListener implements n5.l_2 {
    public final ArrayList initializers;

    public ContextInitListener(ArrayList list) {
        this.initializers = list;
    }

    @Override
    public final void onReactContextInitialized(ReactContext context) {
        Iterator iterator = this.initializers.iterator();
        // An empty list makes this a no-op. Any entry ends in a throw.
        if (iterator.hasNext()) {
            throw u_2.h(iterator);
        }
    }
}
