/*
 * Horizontal scroller that settles on whole pages of pageWidth pixels. A fast fling moves one page
 * from the page under the finger at touch-down; otherwise the nearest page is chosen.
 */
package app.chart;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.ui.ScrollTask;

public final class SnapScrollView extends HorizontalScrollView {
	public int pageWidth;
	public int pageCount;
	public int targetPage;
	public int currentPage;

	public SnapScrollView(Context context) {
		super(context);
	}

	@Override
	public void fling(int velocityX) {
		if (pageWidth <= 0) {
			super.fling(velocityX);
			return;
		}
		// A velocity beyond 350 in either direction moves one page, and slower flings round to the
		// nearest page, so a scrollX of 700 with 300-wide pages gives page 2. The scroll target is
		// clamped to the page range, but targetPage is not.
		int nextPage = velocityX > 350 ? currentPage + 1
				: velocityX < -350 ? currentPage - 1
				: Math.round((float) getScrollX() / pageWidth);
		targetPage = nextPage;
		smoothScrollTo(Math.max(0, Math.min(pageCount - 1, nextPage)) * pageWidth, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// -1 marks that no fling happened in this gesture, so on release the nearest page is
			// picked.
			targetPage = -1;
			currentPage = pageWidth <= 0 ? 0 : Math.round((float) getScrollX() / pageWidth);
		}
		boolean handled = super.onTouchEvent(event);
		if ((event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				super.performClick();
			}
			if (targetPage < 0 && pageWidth <= 0) {
				return handled;
			}
			int page = targetPage >= 0 ? targetPage
					: Math.round((float) getScrollX() / pageWidth);
			postDelayed(new ScrollTask(page, 1, this), 40);
		}
		return handled;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
}
