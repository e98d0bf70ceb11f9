/*
 * Copies a set of loaded values into the activity's fields. When the current tab is 0, it also
 * refreshes the market, night-quote and ticker views.
 */
package app.ui;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

import java.util.ArrayList;
import java.util.HashMap;

public final class SettingsApplyRunnable implements Runnable {

    public final MainActivity activity;
    public final boolean flag;
    public final AccountConfig account;
    public final boolean forceReload;
    public final HashMap cache;
    public final ArrayList list;

    public SettingsApplyRunnable(MainActivity activity, boolean flag, AccountConfig account, boolean forceReload, HashMap cache, ArrayList list) {
        this.activity = activity;
        this.flag = flag;
        this.account = account;
        this.forceReload = forceReload;
        this.cache = cache;
        this.list = list;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // initialized is reset before the checks, so it is cleared even when the activity is
        // destroyed or an ad request is already outstanding.
        activity.initialized = false;
        // If destroyed or adRequested is set, none of the values is applied.
        if (!activity.destroyed && !activity.adRequested) {
            activity.loading = this.flag;
            // adPrivacyRequired takes the account's validity, evaluated when this runs rather than
            // when it was built.
            activity.adPrivacyRequired = this.account.isValid();
            activity.active = this.forceReload;
            activity.valueCache = this.cache;
            activity.breakingNewsQueue = this.list;
            // The market, night-quote and ticker views are refreshed only when currentTab is 0.
            // Otherwise only the fields change.
            if (activity.currentTab == 0) {
                activity.refreshMarkets();
                activity.updateNightQuoteViews();
                activity.updateTicker();
            }
        }
    }
}
