// Stand-in for a GMA ad-load runnable (loads nothing).
package app.factory;

import android.content.Context;

public final class x_2 implements Runnable {
    public x_2(int kind, Context context, h2.g_2 adType, d3.a_2 request) {
    }

    @Override
    public void run() {
    }
}
