// Stand-in for androidx BundleCompat.getParcelable.
package r;

import android.os.Bundle;

public final class b_2 {
    public static Object a(Bundle bundle, String key, Class clazz) {
        // The class argument is ignored, unlike BundleCompat, which passes it to the typed
        // getParcelable on newer Android.
        return bundle.getParcelable(key);
    }
}
