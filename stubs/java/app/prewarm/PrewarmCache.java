// Stands in for the Play Store prewarm cache.
package app.prewarm;

import android.content.Context;

public final class PrewarmCache {
    public PrewarmCache(Context context) {
    }
}
