/*
 * Serves the chart page's bundled files, blocks every other request and all in-page navigation,
 * and tells ChartView when its page is ready to draw.
 */
package app.chart;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public final class ChartWebViewClient extends WebViewClient {
	public final ChartView chartView;
	public final Context context;

	public ChartWebViewClient(ChartView view, Context ctx) {
		chartView = view;
		context = ctx;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Only the chart page itself marks the view ready; the first render resets the view and
		// draws whatever data was set before loading ended.
		if (chartView.destroyed || ChartView.CHART_URL.equals(url) == false) return;
		chartView.ready = true;
		chartView.renderChart(true);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		Uri uri = request.getUrl();
		if ("https".equals(uri.getScheme())
				&& "www.tradingview.com".equals(uri.getHost())) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException ignored) {
			}
		}
		// Returning true keeps the WebView from ever navigating; only https links to one fixed
		// host are handed to another app, and a missing handler is ignored.
		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		Uri uri = request.getUrl();
		String file = uri.getLastPathSegment();
		// Only the bundled chart assets are served; every other request is blocked.
		if ("https".equals(uri.getScheme())
				&& ChartView.ASSET_HOST.equals(uri.getHost())
				&& app.text.StringUtils.concat("/chart/", file).equals(uri.getPath())
				&& ChartView.ALLOWED_ASSETS.contains(file)) {
			try {
				// The MIME type comes from the file extension; a listed file that is missing from
				// the assets throws, which falls through to the 403 response.
				String type = file.endsWith(".js") ? "application/javascript"
						: file.endsWith(".html") ? "text/html" : "text/plain";
				InputStream stream = context.getAssets().open("chart/" + file);
				return new WebResourceResponse(type, "UTF-8", stream);
			} catch (IOException ignored) {
			}
		}
		return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
				Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
	}
}
