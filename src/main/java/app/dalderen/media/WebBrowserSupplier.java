/*
 * Binds a GlimWebBrowserActivity and a kind code into a no-argument Kotlin function so one class
 * can drive the browser's finish, back and open-in-system-browser actions.
 */
package app.dalderen.media;

import kotlin.jvm.functions.Function0;

public final class WebBrowserSupplier implements Function0 {
    public final int kind;
    public final GlimWebBrowserActivity activity;

    public WebBrowserSupplier(GlimWebBrowserActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Any kind other than 0 or 1, such as 2, runs openInSystemBrowser.
        switch (this.kind) {
            case 0: return GlimWebBrowserActivity.finishBrowser(activity);
            case 1: return GlimWebBrowserActivity.navigateBack(activity);
            default: return GlimWebBrowserActivity.openInSystemBrowser(activity);
        }
    }
}
