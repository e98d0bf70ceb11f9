/*
 * Shows a price chart inside a WebView that loads a bundled page from a virtual https asset host,
 * with file, content and network loads switched off. Candles, options and reference lines are kept
 * in fields, and renderChart sends them together as one JSON argument to a script call. Script
 * calls made before the page reports ready, or after detachment, are dropped. ChartWebViewClient
 * sets ready once the page finishes and renders the stored data, so setters called early still
 * take effect.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import app.json.TradeUtils;
import app.util2.CommonUtil;
import com.jalrorio.mobile.model.PriceCandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public final class ChartView extends FrameLayout {
	static final String ASSET_HOST = "appassets.androidplatform.net";
	public static final String CHART_URL = "https://" + ASSET_HOST + "/chart/index.html";
	// File names that ChartWebViewClient will serve from the chart asset folder; any other request
	// gets a 403.
	public static final Set<String> ALLOWED_ASSETS = Set.of("index.html", "chart.js", "indicators.js", "lightweight-charts-5.2.1.js", "LICENSE.txt", "NOTICE.txt");
	public final TouchInterceptWebView webView;
	public final boolean dark;
	// Set by ChartWebViewClient once the chart page finishes loading; until then runScript and
	// renderChart do nothing.
	public boolean ready;
	public boolean destroyed;
	public List<PriceCandle> candles = Collections.emptyList();
	public ChartOptions options = new ChartOptions(true, true, true, true, false, true);
	public JSONArray referenceLines = new JSONArray();

	public ChartView(Context context) {
		super(context);
		dark = CommonUtil.isDarkMode(context);
		setMinimumHeight(Math.round(getResources().getDisplayMetrics().density * 460));
		webView = new TouchInterceptWebView(context);
		webView.setBackgroundColor(dark ? Color.rgb(16, 20, 25) : Color.WHITE);
		webView.setContentDescription("가격 차트, 이동평균, 거래량, MACD, RSI");
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setBlockNetworkLoads(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setDomStorageEnabled(false);
		webView.setWebViewClient(new ChartWebViewClient(this, context));
		addView(webView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.loadUrl(CHART_URL);
	}

	public void runScript(String call) {
		if (ready == false || destroyed) return;
		// The guard turns the call into a no-op if the page has not defined its chart object.
		String script = "window.AvsChart && window.AvsChart." + call;
		webView.evaluateJavascript(script, null);
	}

	public void renderChart(boolean resetView) {
		if (ready == false || destroyed) return;
		try {
			// Everything goes into one object, so the page gets candles, options, theme, reference
			// lines and the reset flag together; the object's string form is a valid script
			// literal.
			JSONObject data = TradeUtils.buildCandlesJson(candles);
			data.put("options", options.toJson());
			data.put("dark", dark);
			data.put("references", referenceLines);
			data.put("reset", resetView);
			runScript("render(" + data + ")");
		} catch (JSONException ignored) {
			runScript("fail()");
		}
	}

	public void setCandles(List<PriceCandle> data) {
		if (destroyed) return;
		// Null becomes an empty list, and other lists are copied, so later changes by the caller
		// do not alter the stored candles.
		candles = data == null ? Collections.emptyList() : new ArrayList<>(data);
		renderChart(true);
	}

	public List<PriceCandle> getCandles() {
		return Collections.unmodifiableList(candles);
	}

	public void setOptions(ChartOptions data) {
		options = data;
		renderChart(false);
	}

	public ChartOptions getOptions() {
		return options;
	}

	public void setReferenceLines(JSONArray lines) {
		referenceLines = lines;
		renderChart(false);
	}

	public JSONArray getReferenceLines() {
		return referenceLines;
	}

	public void setZoom(float multiplier) {
		// Keeps the zoom between 1 and 4.5, so 6 is sent as 4.5 and 0.5 is sent as 1.
		float clamped = Math.max(1f, Math.min(4.5f, multiplier));
		runScript("setZoom(" + clamped + ")");
	}

	@Override
	public void onDetachedFromWindow() {
		destroyed = true;
		ready = false;
		webView.stopLoading();
		removeView(webView);
		webView.destroy();
		super.onDetachedFromWindow();
	}
}
