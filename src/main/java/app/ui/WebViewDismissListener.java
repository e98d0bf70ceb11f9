/*
 * Releases the dialog's WebView when the dialog is dismissed, so it stops loading and frees its
 * resources.
 */
package app.ui;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;

    public WebViewDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.webView.stopLoading();
        // Loading is stopped before destroy, and the WebView must not be reused after this call.
        this.webView.destroy();
    }
}
