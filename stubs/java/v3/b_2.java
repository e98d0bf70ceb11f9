// Stand-in for a GMS client implementation.
package v3;

import android.content.Context;
import android.os.Looper;

public class b_2 extends m3.h_2 {
    public b_2(Context context, Looper looper, int id, o2.n_2 settings, l3.i_2 connected, l3.i_2 failed) {
    }

    @Override
    public Object t() {
        return null;
    }
}
