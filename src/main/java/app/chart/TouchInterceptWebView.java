/*
 * WebView that keeps touches away from its scrolling parent during pinches and mostly horizontal
 * drags, so the chart can pan and zoom.
 */
package app.chart;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class TouchInterceptWebView extends WebView {
	public float downX;
	public float downY;

	public TouchInterceptWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		// A move counts as horizontal once its x travel since touch-down exceeds its y travel by
		// more than 8 px; the claim is released on up or cancel.
		if (ev.getPointerCount() > 1
				|| ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY) + 8f) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP
				|| ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		return super.onTouchEvent(ev);
	}
}
