// Stand-in for the GMA client flag registry (e.c.a(flag) reads a flag).
package o2;

import com.google.android.gms.internal.ads.wl;

public final class r_2 {
    public static final r_2 e = new r_2();
    public final Flags c = new Flags();

    public static final class Flags {
        public Object a(wl flag) {
            return Boolean.FALSE;
        }
    }
}
