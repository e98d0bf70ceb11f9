/*
 * Runnable that applies an int value to one of three targets by mode. Mode 0 scrolls a ScrollView
 * vertically to value. Mode 1 snaps a SnapScrollView to page value. Any other mode shows value as
 * a download percentage on an UpdateManager.
 */
package app.ui;

import android.widget.ScrollView;

import animation.UpdateManager;
import app.chart.SnapScrollView;

public final class ScrollTask implements Runnable {

    public final int mode;

    public final Object target;

    public final int value;

    public ScrollTask(int value, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 : ((ScrollView) target).scrollTo(0, value); break;
            case 1 : {
                SnapScrollView view = (SnapScrollView) target;
                // The page is clamped to 0..pageCount-1 and multiplied by pageWidth. For example,
                // value 7 with 5 pages of width 300 scrolls to 1200. targetPage is then reset to
                // -1.
                view.smoothScrollTo(Math.max(0, Math.min(view.pageCount - 1, value)) * view.pageWidth, 0);
                view.targetPage = -1;
                break;
            }
            default : ((UpdateManager) target).setStatus("신버전 다운로드 중 " + value + "%", true);
        }
    }
}
