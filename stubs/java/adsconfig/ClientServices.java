// Stand-in for the GMA client service locator (pixels: px to dp conversion).
package adsconfig;

import android.content.Context;

public final class ClientServices {
    public static final ClientServices INSTANCE = new ClientServices();
    public final Pixels pixels = new Pixels();

    public static final class Pixels {
        public int toDp(Context context, int px) {
            return context == null ? px : Math.round(px / context.getResources().getDisplayMetrics().density);
        }
    }
}
