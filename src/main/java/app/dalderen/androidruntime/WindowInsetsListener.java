/*
 * Lets the view system deliver insets to a static gallery method, whose return value the platform
 * uses as the resulting insets.
 */
package app.dalderen.androidruntime;

import android.view.View;
import android.view.WindowInsets;

/** Forwards window insets to the gallery activity. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return GlimGalleryActivity.applyWindowInsets(view, insets);
    }
}
