// Stand-in for GMA view inspection helpers (scroll container type, lock-screen flag).
package adsutil;

import android.view.View;

public final class ViewInspector {
    public static int scrollViewType(View view) {
        return 0;
    }

    public static boolean canShowOnLockScreen(View view) {
        return false;
    }
}
