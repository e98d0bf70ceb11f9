/*
 * Runnable that does one of two jobs, picked by the constructor used. Mode 0 passes an account
 * config, a request id and a view to MainActivity.showAccountConfig. Mode 1 handles a finished
 * purchase query for BillingManager. In mode 1 the generic fields are reused: activity holds the
 * manager, data holds the query result and view holds the purchase list, so run casts them back by
 * mode. A result counts only while its requestId still equals the manager's TickCounter count;
 * after that check it clears querying, records ownership of ad removal and ends by running
 * bm.fallback.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import app.billing.BillingManager;
import app.billing.TickCounter;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

import java.util.List;

public final class BillingTask implements Runnable {

    /**
     * Set to 0 by the MainActivity constructor and to 1 by the BillingManager constructor. The
     * Object fields below mean different things in each branch of run.
     */
    public final int mode;

    public final Object activity;

    public final Object data;

    public final long requestId;

    public final Object view;

    public BillingTask(MainActivity activity, AccountConfig data, long requestId, View view) {
        mode = 0;
        this.activity = activity;
        this.data = data;
        this.requestId = requestId;
        this.view = view;
    }

    public BillingTask(BillingManager activity, long requestId, s1.d result, List purchases) {
        mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        data = result;
        view = purchases;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 : {
                ((MainActivity) activity).showAccountConfig((AccountConfig) data, requestId, (View) view);
                return;
            }
            default : {
                BillingManager bm = (BillingManager) activity;
                SharedPreferences prefs = bm.prefs;
                s1.d result = (s1.d) data;
                List purchases = (List) view;
                TickCounter ticker = bm.ticker;

                // results of a superseded query are ignored
                if (requestId != ticker.count)
                    return;
                bm.querying = false;

                // Purchases are examined only when the result's a field is 0. For any other value,
                // ownership and prefs stay as they are and control goes straight to the fallback.
                if (result.a == 0) {
                    boolean ownsAdRemoval = false;
                    boolean reportFailure = false;

                    // Only purchases whose a() contains the lifetime ad-removal id are considered.
                    // For each one that passes isValidPurchase, its a and b values are saved under
                    // "data" and "signature" and the purchase is acknowledged.
                    for (billing.override.g_2 purchase : (List<billing.override.g_2>) purchases) {
                        if (!purchase.a().contains("remove_ads_lifetime"))
                            continue;
                        if (bm.isValidPurchase(purchase)) {
                            ownsAdRemoval = true;
                            prefs.edit().putString("data", purchase.a)
                                .putString("signature", purchase.b).apply();
                            bm.acknowledgePurchase(purchase);
                            continue;
                        }
                        // An invalid purchase marks the query as failing unless its purchaseState
                        // is 4. A missing purchaseState defaults to 1, which also counts as
                        // failing.
                        if (purchase.c.optInt("purchaseState", 1) != 4)
                            reportFailure = true;
                    }

                    // If any purchase is failing, the ticker and the stored prefs are left
                    // untouched. Otherwise ready becomes whether a valid ad-removal purchase was
                    // found, and when it is false all prefs are cleared; for example, an empty
                    // purchase list clears them.
                    if (!reportFailure) {
                        if (requestId == ticker.count) {
                            ticker.stale = true;
                            ticker.ready = ownsAdRemoval;
                        }
                        if (!ticker.ready)
                            prefs.edit().clear().apply();
                    }
                }

                // Runs for every result that passed the request-id check, whatever its a value.
                bm.fallback.run();
                return;
            }
        }
    }
}
