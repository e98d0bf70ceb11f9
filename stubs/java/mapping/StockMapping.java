// Stands in for a Mobile Ads SDK node mapping.
package mapping;

import android.content.Context;

import app.scoring.api.Stock;
import com.google.android.gms.internal.ads.SecureStore;

public final class StockMapping implements Stock {
    public StockMapping(Context context, String name, SecureStore store, Object extra) {
    }
}
