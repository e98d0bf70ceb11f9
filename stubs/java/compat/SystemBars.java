// Stand-in for androidx.core's WindowCompat system-bar helpers (API 30+).
package compat;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;

public final class SystemBars {
    public static void prepare(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    public static void setAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
