package app.dalderen.reactnative;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;

import expo.modules.core.interfaces.ReactNativeHostHandler;

import java.util.ArrayList;

/**
 * Runs when a ReactContext is initialized.
 */
public final class ContextInitListener implements ReactInstanceEventListener {
    public final ArrayList initializers;

    public ContextInitListener(ArrayList list) {
        this.initializers = list;
    }

    @Override
    public final void onReactContextInitialized(ReactContext context) {
        // An empty list makes this a no-op; each host handler hears of the new instance.
        for (Object handler : this.initializers) {
            ((ReactNativeHostHandler) handler).onDidCreateReactInstance(false, context);
        }
    }
}
