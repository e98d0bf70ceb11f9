/*
 * Runs self-rescheduling polling loops for the main activity, one per taskMode. Each run checks
 * that the activity is alive and no ad has been requested, does its work, and reposts itself on
 * the main handler with a mode-specific delay. When a check fails it does not repost, which ends
 * that loop. Background work is guarded by a busy flag on the activity, set before submitTask and
 * reset if submission is refused.
 */
package app.ui;

import android.view.View;

import app.lifecycle.ActivityTaskRunnable;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.NightFuturesContract;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

public final class PeriodicTask implements Runnable {
    public final int taskMode;
    public final MainActivity activity;

    public PeriodicTask(MainActivity mainActivity, int taskMode) {
        this.taskMode = taskMode;
        this.activity = mainActivity;
    }

    public final void run() {
        MainActivity activity = this.activity;
        switch (this.taskMode) {
            case 0:
                // Mode 0 keeps polling while auto trading runs or the first tab is shown; leaving
                // the tab with trading stopped ends it.
                if (!activity.destroyed && !activity.adRequested) {
                    if (activity.currentTab == 0) {
                        activity.restartAutoTradeIfStale();
                        activity.scheduleInsightsRender();
                    }

                    if (activity.repository.isAutoTradeRunning() || activity.currentTab == 0) {
                        // Repeats every 2 seconds while auto trading runs, otherwise every 10
                        // seconds.
                        activity.mainHandler.postDelayed(this, activity.repository.isAutoTradeRunning() ? 2000L : 10000L);
                    }
                }
                return;
            case 1:
                if (!activity.destroyed && !activity.adRequested && activity.currentTab == 0) {
                    View chartView = activity.chartView;
                    // Continues only while the chart view is still in a layout; a detached or
                    // missing chart stops the loop.
                    if (chartView != null && chartView.getParent() != null) {
                        activity.updateTicker();
                        activity.refreshMarkets();
                        if (!activity.refreshing2) {
                            activity.refreshing2 = true;
                            // A refused submission resets the flag so the next tick can retry
                            // instead of staying blocked.
                            if (!activity.submitTask(activity.dataExecutor, new MainActivityTask(activity, 2))) {
                                activity.refreshing2 = false;
                            }
                        }

                        boolean monitoringWindow = KoreaMarketSession.isMonitoringWindow(activity.loading);
                        // Fetches only with night polling on, inside the window, and no earlier
                        // fetch pending; RealtimeMarketTask clears syncScheduled when done.
                        if (activity.isNightPolling && monitoringWindow && !activity.syncScheduled) {
                            activity.syncScheduled = true;
                            if (!activity.submitTask(activity.networkExecutor, new RealtimeMarketTask(this, 0))) {
                                activity.syncScheduled = false;
                            }
                        }

                        // Repeats every 15 seconds inside the monitoring window and every 60
                        // outside it.
                        activity.mainHandler.postDelayed(this, monitoringWindow ? 15000L : 60000L);
                    }
                }
                return;
            case 2:
                if (!activity.destroyed && !activity.adRequested && activity.currentTab == 0) {
                    View newsCard = activity.newsCard;
                    if (newsCard != null && newsCard.getParent() != null) {
                        ArrayList news = activity.repository.getBreakingNews();
                        if (!news.isEmpty()) {
                            // Rotates through the news: with three items and index 2 the next
                            // index is (2+1)%3 = 0. An empty list skips this, avoiding a modulo by
                            // zero.
                            activity.newsIndex = (activity.newsIndex + 1) % news.size();
                            activity.showBreakingNews((BreakingNewsItem)news.get(activity.newsIndex));
                        }

                        long now = System.currentTimeMillis();
                        // Attempts an insights refresh from this 5-second tick once 60 seconds
                        // have passed since lastRefreshMillis.
                        if (now - activity.lastRefreshMillis >= 60000L) {
                            activity.refreshInsightsIfDue();
                        }

                        activity.mainHandler.postDelayed(this, 5000L);
                    }
                }
                return;
            case 3:
                if (!activity.destroyed && !activity.adRequested) {
                    if (activity.currentTab == 0 && !activity.nightQuoteViews.isEmpty()) {
                        long now = System.currentTimeMillis();
                        long lastAttempt = MainActivity.parseLong(activity.getCachedValue("night_kospi200_last_attempt_at"));
                        // Retries night quotes every 10 seconds during the night futures session
                        // in Seoul time, otherwise every 60, timed from the cached last attempt.
                        long interval = NightFuturesContract.isTradingSession(LocalDateTime.now(ZoneId.of("Asia/Seoul"))) ? 10000L : 60000L;
                        // Skipped while a refresh is in progress, so ticks do not stack requests.
                        if (!activity.refreshing && now - lastAttempt >= interval) {
                            activity.requestMarketRefresh(false);
                        }

                        long lastNightAttempt = MainActivity.parseLong(activity.getCachedValue("night_last_attempt_at"));
                        // A second cached timestamp drives a separate request at most once per 60
                        // seconds.
                        if (!activity.isRefreshing && System.currentTimeMillis() - lastNightAttempt >= 60000L) {
                            activity.requestRefresh(false);
                        }

                        // Ticks every second, but only while the first tab shows night quote
                        // views.
                        activity.mainHandler.postDelayed(this, 1000L);
                    }
                }
                return;
            case 4:
                if (!activity.destroyed && !activity.adRequested) {
                    int state = activity.currentTab;
                    boolean loaded = activity.dataLoaded;
                    String query = activity.currentQuery;
                    // Mode 4 polls every 15 seconds on tab 1 with data loaded and no query; a
                    // query or leaving the tab ends it.
                    if (state == 1 && loaded && (query == null || query.isEmpty())) {
                        activity.requestDialogUpdate(null);
                        activity.mainHandler.postDelayed(this, 15000L);
                    }
                }
                return;
            case 5:
                if (!activity.destroyed && !activity.adRequested) {
                    long counter = activity.repository.updateCounter.get();
                    long now = System.currentTimeMillis();
                    if (activity.currentTab == 0 && now - activity.lastStatusRefreshMillis >= 5000L) {
                        activity.refreshStatus();
                    }

                    // Refreshes quotes whenever the update counter moved since the last tick, and
                    // at least every 5 seconds without a change.
                    if (counter != activity.lastRefreshTime || now - activity.lastUpdateTime >= 5000L) {
                        activity.lastRefreshTime = counter;
                        activity.lastUpdateTime = now;
                        activity.refreshMarketQuotes();
                    }

                    // Starts a night load at most every 5 seconds and never while one is loading.
                    if (now - activity.lastNightUpdateMillis >= 5000L && !activity.isLoadingNight) {
                        activity.lastNightUpdateMillis = now;
                        activity.isLoadingNight = true;
                        if (!activity.submitTask(activity.alertExecutor, new ActivityTaskRunnable(3, this))) {
                            activity.isLoadingNight = false;
                        }
                    }

                    // Mode 5 ticks every 500 ms and is not tied to a tab.
                    activity.mainHandler.postDelayed(this, 500L);
                }
                return;
            default:
                if (!activity.destroyed && !activity.adRequested) {
                    if (activity.repository != null) {
                        if (!activity.autoTradeBusy) {
                            activity.autoTradeBusy = true;
                            if (!activity.submitTask(activity.orderExecutor2, new ActivityTaskRunnable(4, this))) {
                                activity.autoTradeBusy = false;
                            }
                        }

                        // Repeats every 65 seconds while the repository exists, skipping the
                        // submit while autoTradeBusy is set.
                        activity.mainHandler.postDelayed(this, 65000L);
                    }
                }
                return;
        }
    }
}
