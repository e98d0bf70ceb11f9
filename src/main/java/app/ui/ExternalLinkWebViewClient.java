/*
 * Keeps the WebView on web pages: it lets the view load only http and https URLs and marks every
 * other navigation as handled, so it does not load.
 */
package app.ui;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExternalLinkWebViewClient extends WebViewClient {
    // http/https 이외의 스킴은 WebView에서 열지 않는다.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url = webResourceRequest.getUrl();
        String scheme = url == null ? "" : url.getScheme();
        // Returning true blocks the load; a null URL or null scheme fails both comparisons and is
        // therefore blocked as well.
        return !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme);
    }
}
