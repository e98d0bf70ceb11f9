// Stand-in for the GMA flag registry; every flag reads its default (false, 0 or "").
package adsconfig;

import com.google.android.gms.internal.ads.am;
import com.google.android.gms.internal.ads.wl;

public final class FlagRegistry {
    public static final FlagRegistry INSTANCE = new FlagRegistry();
    public final Flags flags = new Flags();

    public static final class Flags {
        public Object a(wl flag) {
            return flag == am.p9 ? "" : flag == am.q9 ? (Object) 0 : Boolean.FALSE;
        }
    }
}
