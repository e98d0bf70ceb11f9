/*
 * Sets a view's padding to fixed base values plus the current system bar, display cutout and
 * keyboard insets; for example, a base top of 16 with a 24 px status bar gives a top padding of
 * 40.
 */
package app.chart;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public InsetsPaddingListener(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
				| WindowInsets.Type.ime();
		Insets safe = insets.getInsets(mask);
		int l = left + safe.left;
		int t = top + safe.top;
		int r = right + safe.right;
		int b = bottom + safe.bottom;
		// Padding is set only when a value differs, which avoids needless layout, and returning
		// CONSUMED keeps child views from applying the insets again.
		if (view.getPaddingLeft() != l || view.getPaddingTop() != t
				|| view.getPaddingRight() != r || view.getPaddingBottom() != b) {
			view.setPadding(l, t, r, b);
		}
		return WindowInsets.CONSUMED;
	}
}
