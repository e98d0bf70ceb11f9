// Stands in for the Mobile Ads SDK flag configuration: every flag reads its default.
package client;

import java.util.ArrayList;

import com.google.android.gms.internal.ads.wl;

public final class AdConfig {
    public static final AdConfig instance = new AdConfig();
    public final Flags flags = new Flags();
    public final Flags flagStore = flags;
    public final Flags registry = flags;

    public static final class Flags {
        public Object get(wl flag) {
            return flag.value;
        }

        public Object a(wl flag) {
            return flag.value;
        }

        public Object read(wl flag) {
            return flag.value;
        }

        public ArrayList asList() {
            return new ArrayList();
        }
    }
}
