/*
 * Runnable that carries an activity, a WebView, a page number and a URL so that one
 * GlimShareActivity call can run later. Kind 0 calls reply and any other kind calls
 * processShareIntent, each with all four values.
 */
package app.dalderen.accountcrypto;

import android.webkit.WebView;

public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final GlimShareActivity activity;
    public final WebView view;
    public final int page;
    public final String url;

    public WebViewLoadTask(GlimShareActivity activity, WebView view, int page, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.page = page;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: GlimShareActivity.reply(this.activity, this.view, this.page, this.url); return;
            default: GlimShareActivity.processShareIntent(this.activity, this.view, this.page, this.url); return;
        }
    }
}
