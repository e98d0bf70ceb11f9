/*
 * Turns the string held by an UpdateChecker into one of three results chosen by kind: an sj
 * constant for a known ad format name, a lowercase copy of the string, or a one-element set
 * holding that copy. The owner's value is read again on every d() call.
 */
package app.factory;

import com.google.android.gms.internal.ads.e41;
import com.google.android.gms.internal.ads.is1;
import com.google.android.gms.internal.ads.sj;

import java.util.HashSet;
import java.util.Locale;

public final class AdTypeMapper implements is1 {
    public final int kind;
    public final UpdateChecker owner;

    public AdTypeMapper(UpdateChecker owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public final Object d() {
        switch (kind) {
            case 0 -> {
                // Matching is exact and case-sensitive, so "banner" falls to the default constant;
                // a null value makes the string switch throw NullPointerException.
                return switch (owner.getValue()) {
                    case "BANNER" -> sj.BANNER;
                    case "INTERSTITIAL" -> sj.INTERSTITIAL;
                    case "REWARDED" -> sj.REWARD_BASED_VIDEO_AD;
                    case "NATIVE" -> sj.AD_LOADER;
                    default -> sj.AD_INITIATER_UNSPECIFIED;
                };
            }
            // Any kind other than 0 or 1 lands here, e.g. kind 2 with "Banner" returns a set
            // containing "banner"; Locale.ROOT keeps the lowercasing independent of the device
            // locale.
            default -> {
                HashSet hashSet = new HashSet();
                hashSet.add(owner.getValue().toLowerCase(Locale.ROOT));
                return hashSet;
            }
            case 1 -> {
                String lowerCased = owner.getValue().toLowerCase(Locale.ROOT);
                e41.x(lowerCased);
                return lowerCased;
            }
        }
    }
}
