// Stand-in for the GMS sign-in client.
package b4;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

public class a_2 implements k3.c_2 {
    public a_2(Context context, Looper looper, o2.n_2 settings, Bundle extras, k3.g_2 callbacks, k3.h_2 failed) {
    }
}
