/*
 * Runnable that picks one of many small MainActivity jobs by action code, so one class can be
 * posted for each. Some codes call the trading service and post a follow-up code back through
 * mainHandler: 1 loads settings and posts a SettingsApplyRunnable or code 9; 2 syncs and then
 * posts 5; 3 fetches news and posts a BreakingNewsTask or code 17. Code 7 schedules 8 after 800
 * ms. The other codes change views or flags, most after checking destroyed, adRequested or
 * currentTab. Any code outside 0 to 17 marks the ad SDK ready and refreshes the banner.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.market.ExchangeRouter;
import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.AccountConfig;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivityTask implements Runnable {

    /**
     * 0 to 17 select a named branch in run; any other value falls to the default ad-SDK branch.
     */
    public final int action;

    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int a = action;
        MainActivity mainActivity = activity;

        switch (a) {
            case 0 : {
                // Cleared before the guard, so isRefreshing is reset even when the dashboard is
                // not refreshed.
                mainActivity.isRefreshing = false;
                if (!mainActivity.destroyed && !mainActivity.adRequested && mainActivity.currentTab == 0)
                    mainActivity.refreshDashboard();
                return;
            }
            case 1 : {
                MainActivity owner = mainActivity;
                Handler handler = owner.mainHandler;
                try {
                    AccountConfig config = owner.tradingService.configStore.loadConfig();
                    boolean realTrading = ExchangeRouter.isRealTradingSupported(config);
                    boolean autoTradeActive = owner.tradingService.isAutoTradeRunning();
                    HashMap settings = owner.tradingService.getSettingsMap();
                    ArrayList accounts = owner.tradingService.getAccounts();
                    // Reached only if every load succeeds. Any exception posts code 9 instead,
                    // which sets initialized to false.
                    handler.post(new SettingsApplyRunnable(owner, realTrading, config, autoTradeActive, settings, accounts));
                } catch (Exception error) {
                    handler.post(new MainActivityTask(owner, 9));
                }
                return;
            }
            case 2 : {
                MainActivity owner = mainActivity;
                Handler handler = owner.mainHandler;
                try {
                    owner.tradingService.syncNow();
                } catch (Exception error) {
                    // sync failures are ignored; completion is still reported
                } finally {
                    handler.post(new MainActivityTask(owner, 5));
                }
                return;
            }
            case 3 : {
                MainActivity owner = mainActivity;
                try {
                    ArrayList news = owner.tradingService.fetchBreakingNews();
                    owner.mainHandler.post(new BreakingNewsTask(owner, news, 1));
                } catch (Exception error) {
                    // A failed fetch posts code 17, which shows waiting text if no news is cached.
                    // adsLoading is reset in finally whether or not the fetch failed.
                    owner.mainHandler.post(new MainActivityTask(owner, 17));
                } finally {
                    owner.adsLoading = false;
                }
                return;
            }
            case 4 : {
                MainActivity targetActivity = mainActivity;
                // Runs only with currentTab 1 and data loaded, and not while a search query is
                // active.
                if (targetActivity.destroyed || targetActivity.adRequested
                    || targetActivity.currentTab != 1 || !targetActivity.dataLoaded)
                    return;
                if (targetActivity.currentQuery != null && !targetActivity.currentQuery.isEmpty())
                    return;
                targetActivity.showScanResults();
                return;
            }
            case 5 : MainActivity.onSyncFinished(mainActivity); return;
            case 6 : {
                // Same as code 0, but resets refreshing instead of isRefreshing.
                mainActivity.refreshing = false;
                if (!mainActivity.destroyed && !mainActivity.adRequested && mainActivity.currentTab == 0)
                    mainActivity.refreshDashboard();
                return;
            }
            case 7 : {
                // Posts code 8, so refreshBalance(null) runs 800 ms after this task.
                mainActivity.mainHandler.postDelayed(new MainActivityTask(mainActivity, 8), 800L);
                return;
            }
            case 8 : {
                mainActivity.refreshBalance(null);
                return;
            }
            case 9 : {
                mainActivity.initialized = false;
                return;
            }
            case 10 : {
                mainActivity.updateStartButton();
                return;
            }
            case 11 : {
                MainActivity.onBackgroundTaskDone(mainActivity);
                return;
            }
            case 12 : {
                // Confirms that the trade and error logs were saved. Nothing is shown once the
                // activity is destroyed.
                if (!mainActivity.destroyed)
                    mainActivity.showToast("거래·오류 로그를 저장했습니다.");
                return;
            }
            case 13 : {
                MainActivity targetActivity = mainActivity;
                // The banner is refreshed only after a consent status exists.
                if (targetActivity.destroyed || targetActivity.consentStatus == null)
                    return;
                targetActivity.refreshAdBanner();
                return;
            }
            case 14 : {
                mainActivity.showScanResults();
                return;
            }
            case 15 : {
                // 6L * 3600L * 1000L is 21,600,000 ms. Because last_check_at defaults to 0, the
                // first check runs at once, but only after completed_tutorial_v2 is set and a
                // session exists.
                MainActivity owner = mainActivity;
                // check for updates at most every six hours
                if (!owner.destroyed && owner.accountSession != null
                    && owner.getSharedPreferences("avs_mobile_onboarding",
                        Context.MODE_PRIVATE)
                        .getBoolean("completed_tutorial_v2", false)
                    && System.currentTimeMillis() - ((SharedPreferences) owner.accountSession.prefs)
                        .getLong("last_check_at", 0L) >= 6L * 3600L * 1000L)
                    owner.accountSession.checkForUpdate(false);
                return;
            }
            case 16 : {
                MainActivity targetActivity = mainActivity;
                if (targetActivity.currentTab == 0)
                    targetActivity.buildHomeView();
                return;
            }
            case 17 : {
                MainActivity owner = mainActivity;
                // The placeholder is shown only when the service holds no breaking news, so news
                // already cached is not replaced by it.
                if (!owner.destroyed && owner.currentTab == 0 && owner.tradingService.getBreakingNews().isEmpty()
                    && owner.breakingTitleView != null) {
                    owner.breakingTitleView.setText("핫이슈 갱신 대기");
                    owner.statusView.setText("");
                }
                return;
            }
            default : {
                MainActivity targetActivity = mainActivity;
                if (targetActivity.destroyed)
                    return;
                // Handles every code outside 0 to 17: it marks the ad SDK ready before refreshing
                // the banner.
                targetActivity.adSdkReady = true;
                targetActivity.refreshAdBanner();
            }
        }
    }
}
