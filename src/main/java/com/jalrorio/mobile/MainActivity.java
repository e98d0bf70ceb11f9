/*
 * Holds the single activity's state and builds each screen into pageColumn on demand. onCreate
 * picks the theme and palette, creates the executors, the periodic tasks and the view tree, starts
 * billing and a startup task, then opens tab 0. onResume posts the periodic tasks and onPause
 * removes them. Each screen builder begins with resetPage, reads from the shared TradingService
 * and hands views to app.ui renderers. Slow work goes through submitTask onto background executors
 * and comes back through mainHandler posts, and caches such as valueCache, marketRows,
 * marketSeries and callbacks connect those results to the views of the current page.
 */
package com.jalrorio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.avs.aaa.R;
import com.google.android.gms.internal.consent_sdk.w_2;

import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.CandidateInsight;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.ExecutionHistory;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PerformanceWindow;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PrivacyNotice;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.service.AutoTradeService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.zip.ZipOutputStream;

import animation.UpdateManager;
import app.billing.BillingManager;
import app.chart.ChartView;
import app.chart.IconView;
import app.chart.SnapScrollView;
import app.chart.SparklineView;
import app.chart.TabItemView;
import app.chart.TickerView;
import app.common.SubscriptionHandle;
import app.dispatch.ActionRunnable;
import app.order.recovery.TradeStateDatabase;
import app.order.recovery.TradingService;
import app.trading.rebalance.RebalanceStore;
import app.ui.*;

/**
 * The app's one screen. Every tab, card and dialog is built in code; the listeners, renderers
 * and tasks of app.ui do the work and call back into the fields and helpers here.
 */
public class MainActivity extends Activity {

    /** The application's one TradingService; the listeners reach it under both names. */
    public TradingService repository;
    public TradingService tradingService;
    /**
     * Handler on the main looper. Every background task posts its view updates here, and onDestroy
     * clears all of its pending callbacks at once.
     */
    public Handler mainHandler;
    public NumberFormat numberFormat;
    /**
     * alertExecutor, orderExecutor2 and networkExecutor are single-threaded, so the tasks on each
     * one run one at a time in submission order. dataExecutor is a cached pool, so button actions
     * and the startup task can run in parallel.
     */
    public ExecutorService alertExecutor, dataExecutor, networkExecutor, orderExecutor2;
    public UpdateManager accountSession;
    public BillingManager billingManager;

    /**
     * destroyed is set only in onDestroy. adRequested is true from onPause until the next
     * onResume, and postLoops and startLoops post nothing while either flag is set.
     */
    public boolean destroyed, adRequested, darkMode;
    /** Current screen: 0 home, 1 recommendations and stock detail, 2 portfolio, 3 order plan, 4 performance, 5 account, 6 settings. */
    public int currentTab;
    /**
     * null on every list page; set to the ticker while showStockDetail's page is shown.
     */
    public String currentQuery;
    /** Watchlist mode of tab 1. */
    public boolean dataLoaded;
    /** Bucket filter position of tab 1. */
    public int pendingRequests;
    /** Performance period position. */
    public int retryCount = 2;
    /** Breaking-news rotation index. */
    public int newsIndex;
    /** Performance sub-tab. */
    public int selectedTab;
    /** Market pager page. */
    public int fontScale;
    /**
     * Anchor passed to PerformanceWindow with the selected period and today's Seoul date;
     * buildPerformanceView does not assign it.
     */
    public LocalDate lastSyncDate;

    /**
     * Live quote rows keyed by ticker, read by refreshMarketQuotes. resetPage empties the map, so
     * rows from a replaced page are never written again.
     */
    public final Map<String, HoldingViewState> callbacks = new HashMap<>();
    /**
     * Insight containers keyed by ticker, registered by showStockDetail so that insight results
     * can be rendered into them.
     */
    public final Map<String, LinearLayout> viewTags = new HashMap<>();
    /**
     * Synchronized because background tasks also touch it. A false return from add means the
     * ticker is already in the set, so showStockDetail submits at most one insight fetch per
     * ticker while it stays there.
     */
    public final Set<String> activeTasks = java.util.Collections.synchronizedSet(new HashSet<>());
    /**
     * Expanded state per section key. bindExpandableSection treats a missing key as collapsed.
     */
    public final Map<String, Boolean> sectionExpanded = new HashMap<>();
    /**
     * Raw cached market values keyed like "night_usdkrw_value"; read only as strings through
     * getCachedValue.
     */
    public HashMap valueCache = new HashMap();
    /** Accounts list from the settings load. */
    public ArrayList breakingNewsQueue = new ArrayList();
    /** NXT routing supported; config valid; auto trade active (settings load results). */
    public boolean loading, adPrivacyRequired, active;
    /**
     * Volatile because background tasks clear them while the main thread reads them. scanning,
     * isRefreshing, refreshing and refreshing2 each mark one request in flight, so a second
     * request returns early instead of queuing a duplicate.
     */
    public volatile boolean initialized, scanning, isRefreshing, refreshing, refreshing2, syncScheduled;
    public boolean isNightPolling = true;
    public volatile boolean isLoadingNight, autoTradeBusy, adsLoading;
    /**
     * Generation counter. Each refreshStatus takes the next value and hands it to InfoRowUpdater
     * together with that request's rows and panel.
     */
    public int pauseCount;
    /**
     * lastStatusRefreshMillis is stamped at every refreshStatus call, including calls skipped
     * because a refresh is already running; lastRefreshMillis is stamped by refreshInsightsIfDue.
     */
    public long lastRefreshMillis, lastRefreshTime, lastUpdateTime, lastNightUpdateMillis, lastStatusRefreshMillis;

    public boolean adSdkReady, autoStartPending;
    public Object consentStatus;
    public w_2 consentForm;
    public SubscriptionHandle adView;
    public ActionRunnable chartCache;

    public View contentFrame;
    public LinearLayout rootLayout, flowLayout;
    public ScrollView scrollView;
    public TextView breakingTitleView, statusView;
    public BreakingNewsItem breakingNewsItem;
    public View newsCard, chartView;
    /**
     * The three lines of the night-futures page: quote, change and status. updateNightQuoteViews
     * does nothing until all three exist.
     */
    public final List<TextView> nightQuoteViews = new ArrayList<>();
    public LinearLayout pageColumn;
    public TickerView tickerView;
    public TabItemView[] tabs;
    public Button startButton, stopButton;
    /**
     * Market rows of the current pager keyed by cache prefix, for example market_kospi. Cleared
     * and refilled on every buildMarketPager.
     */
    public final Map<String, ResultViews> marketRows = new HashMap<>();
    /**
     * Comma-joined value history per market key, drawn as sparklines. Kept across page rebuilds
     * and trimmed from the front once it passes 2000 characters.
     */
    public final Map<String, StringBuilder> marketSeries = new HashMap<>();
    public List<String> visibleTickerList = new ArrayList<>();
    public final Map<String, TextView> settingsSummaries = new HashMap<>();
    /**
     * One PeriodicTask per mode; the array index is the mode number passed to postLoops.
     */
    public final PeriodicTask[] loops = new PeriodicTask[7];
    public app.realtime.RealtimeController realtime;

    /**
     * Filled by applyPalette. Several fields are aliases of one value:
     * textPrimary/primaryTextColor, textSecondary/secondaryTextColor, actionColor/accentColor,
     * buyColor/upColor, sellColor/downColor, warningColor/colorWarning.
     */
    public int accentColor, accentColor2, actionColor, borderColor, borderColor2, buyColor, sellColor, cardColor,
            colorDanger, colorWarning, warningColor, dividerColor, downColor, upColor, infoColor, mutedColor,
            panelColor, primaryTextColor, textPrimary, secondaryTextColor, textSecondary, surfaceColor, surfaceColor2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view exists. SYSTEM follows
        // the night bit of the current configuration; LIGHT and any unrecognised stored value give
        // the light theme.
        String mode = getSharedPreferences("avs_platform_ui", 0).getString("color_mode", "SYSTEM");
        darkMode = "DARK".equals(mode) || ("SYSTEM".equals(mode)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        setTheme(darkMode ? R.style.Theme_AVSMobile_Dark : R.style.Theme_AVSMobile_Light);
        // Must run before buildViewTree, because every view factory reads the colour fields.
        applyPalette();
        super.onCreate(savedInstanceState);
        // Both names point to the application-wide instance, so state survives this activity being
        // recreated.
        repository = tradingService = ((AvsApplication) getApplication()).repository;
        mainHandler = new Handler(Looper.getMainLooper());
        numberFormat = NumberFormat.getInstance(Locale.KOREA);
        // networkExecutor and dataExecutor share thread factory kind 2; the other two
        // single-thread executors get kinds 0 and 1.
        alertExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        orderExecutor2 = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        networkExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        dataExecutor = Executors.newCachedThreadPool(new NamedThreadFactory(2));
        // Tasks are only created here. Nothing runs until startLoops in onResume posts them.
        for (int i = 0; i < loops.length; i++) loops[i] = new PeriodicTask(this, i);
        realtime = new app.realtime.RealtimeController(this);
        // Every launch records that the app was not explicitly exited, which clears any earlier
        // explicit-exit mark.
        getSharedPreferences("avs_service_lifecycle", 0).edit().putBoolean("explicitly_exited", false).apply();
        app.alarm.AlarmScheduler.rescheduleAll(this);

        // Must precede selectTab, which needs tabs, scrollView and pageColumn. The update manager
        // is created afterwards and is used by the settings page and onActivityResult.
        buildViewTree();
        accountSession = new UpdateManager(this);
        billingManager = new BillingManager(this, new MainActivityTask(this, 18));
        billingManager.connect();

        initialized = true;
        // initialized is raised first and lowered only if the executor rejects startup task 1.
        if (!submitTask(dataExecutor, new MainActivityTask(this, 1))) initialized = false;
        refreshInsightsIfDue();
        loadMarketIfMissing();
        // Task 15 runs after onCreate returns; completeTutorial posts the same task.
        mainHandler.post(new MainActivityTask(this, 15));
        selectTab(0);
        // The tour shows on every launch until completeTutorial stores completed_tutorial_v2.
        if (!getSharedPreferences("avs_mobile_onboarding", 0).getBoolean("completed_tutorial_v2", false)) {
            showOnboarding(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before startLoops; otherwise postLoops would still see the paused state and post
        // nothing.
        adRequested = false;
        startLoops();
    }

    @Override
    protected void onPause() {
        adRequested = true;
        // Takes every periodic task and the realtime runnable off the queue. adRequested, set just
        // above, stops tasks still running from posting themselves again.
        for (PeriodicTask loop : loops) mainHandler.removeCallbacks(loop);
        mainHandler.removeCallbacks(realtime);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first, so posts, toasts and refresh calls from tasks that finish later are ignored.
        destroyed = true;
        // A null token removes every queued runnable and message for this handler, including loops
        // and result posts.
        mainHandler.removeCallbacksAndMessages(null);
        billingManager.close();
        // The three single-thread executors and the realtime executor are interrupted with
        // shutdownNow. dataExecutor only stops accepting work, so button actions already running
        // can finish. Any later submitTask on these executors returns false.
        alertExecutor.shutdownNow();
        orderExecutor2.shutdownNow();
        networkExecutor.shutdownNow();
        realtime.executor.shutdownNow();
        dataExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. The two choices go to
        // ServiceStopDialogListener modes 0 and 9, and the neutral button only closes the dialog.
        createThemedDialog().setTitle("AVS 종료")
                .setMessage("완전히 종료하면 자동매매와 예약 작업도 멈춥니다. 백그라운드로 두면 예약 작업은 계속 실행됩니다.")
                .setPositiveButton("완전히 종료", new ServiceStopDialogListener(this, 0))
                .setNegativeButton("백그라운드로", new ServiceStopDialogListener(this, 9))
                .setNeutralButton("취소", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5002 returns a document Uri chosen by the user. The export runs on dataExecutor
        // because it reads the whole database.
        if (requestCode == 5002 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri target = data.getData();
            submitTask(dataExecutor, () -> {
                // Resources close in reverse order, the zip stream before the underlying output
                // stream.
                try (OutputStream out = getContentResolver().openOutputStream(target);
                     ZipOutputStream zip = new ZipOutputStream(out)) {
                    TradeStateDatabase db = repository.database;
                    // Each listed table becomes one zip entry, in this order, read from the
                    // readable database.
                    for (String table : new String[]{"order_audit", "order_plan", "order_recovery", "diagnostic_event", "app_state"}) {
                        TradeStateDatabase.writeTableCsvEntry(zip, db.getReadableDatabase(), table, null);
                    }
                    // finish completes the archive before success is posted, so the success
                    // message never precedes a complete file.
                    zip.finish();
                    mainHandler.post(new MainActivityTask(this, 12));
                } catch (Exception e) {
                    // Any failure is reported through a main-thread toast with the message from
                    // errorMessage; the partial file is not removed.
                    mainHandler.post(() -> showToast("로그 저장 실패 · " + errorMessage(e)));
                }
            });
        } else if (requestCode == 5105 && accountSession != null) {
            // Request 5105 comes back from the install-permission screen. If permission is still
            // missing, the pending path stays stored for the next return.
            String path = ((SharedPreferences) accountSession.prefs).getString("pending_apk", "");
            if (!path.isEmpty() && getPackageManager().canRequestPackageInstalls()) {
                ((SharedPreferences) accountSession.prefs).edit().remove("pending_apk").apply();
                accountSession.installApk(new File(path));
            }
        }
    }

    /** Posts every loop again; a loop already queued is taken off first so it never runs twice. */
    public void startLoops() {
        postLoops(0, 1, 2, 3, 4, 5, 6);
        if (destroyed || adRequested) return;
        // The realtime runnable is handled separately from the loops but in the same way: removed
        // first so at most one copy is queued.
        mainHandler.removeCallbacks(realtime);
        mainHandler.post(realtime);
    }

    public void postLoops(int... modes) {
        // Returns silently while paused or destroyed; onResume reposts everything through
        // startLoops.
        if (destroyed || adRequested) return;
        for (int mode : modes) {
            mainHandler.removeCallbacks(loops[mode]);
            mainHandler.post(loops[mode]);
        }
    }

    public void applyPalette() {
        // Only surface, panel, border, divider and text colours depend on darkMode. Accent, market
        // and warning colours are identical in both themes.
        if (darkMode) {
            surfaceColor = Color.rgb(16, 20, 25); surfaceColor2 = Color.rgb(24, 29, 36); panelColor = Color.rgb(30, 36, 44);
            cardColor = Color.rgb(24, 29, 36); borderColor = Color.rgb(52, 60, 71); borderColor2 = Color.rgb(42, 49, 58);
            dividerColor = Color.rgb(42, 49, 58); primaryTextColor = Color.rgb(236, 240, 244); secondaryTextColor = Color.rgb(176, 184, 194);
            mutedColor = Color.rgb(139, 148, 158);
        } else {
            surfaceColor = Color.WHITE; surfaceColor2 = Color.rgb(245, 247, 250); panelColor = Color.rgb(247, 248, 250);
            cardColor = Color.WHITE; borderColor = Color.rgb(214, 219, 226); borderColor2 = Color.rgb(229, 232, 236);
            dividerColor = Color.rgb(234, 236, 240); primaryTextColor = Color.rgb(25, 31, 40); secondaryTextColor = Color.rgb(78, 89, 104);
            mutedColor = Color.rgb(120, 130, 142);
        }
        textPrimary = primaryTextColor;
        textSecondary = secondaryTextColor;
        accentColor = Color.rgb(49, 130, 246);
        accentColor2 = Color.rgb(92, 201, 164);
        actionColor = accentColor;
        infoColor = Color.rgb(66, 153, 225);
        // Rising prices are red and falling prices blue, and buy and sell reuse these two colours.
        upColor = Color.rgb(240, 68, 82);
        downColor = Color.rgb(49, 120, 246);
        buyColor = upColor;
        sellColor = downColor;
        colorDanger = Color.rgb(229, 57, 53);
        warningColor = colorWarning = Color.rgb(245, 159, 0);
    }

    /** Content frame, header, one scrolling page column and the bottom tab bar. */
    public void buildViewTree() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(surfaceColor2);
        // Attached before setContentView, so the listener sees the frame's first attachment to the
        // window.
        frame.addOnAttachStateChangeListener(new AttachStateListener(this));
        contentFrame = frame;
        LinearLayout column = createColumn(0);
        LinearLayout header = createRow(surfaceColor);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(8), dp(10));
        header.addView(createText("AVS", 20f, primaryTextColor, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(createToolButton("계좌", new MainActionListener(this, 1)));
        header.addView(createToolButton("설정", new MainActionListener(this, 3)));
        column.addView(header);
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        pageColumn = createColumn(0);
        pageColumn.setPadding(dp(14), dp(8), dp(14), dp(20));
        scrollView.addView(pageColumn);
        // Height 0 with weight 1 lets the scroll area fill whatever space the header and the tab
        // bar leave.
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = createRow(surfaceColor);
        // Five tabs cover screens 0 to 4. Screens 5 and 6 are reached from the header buttons and
        // have no tab, so buildSettingsPage clears every highlight.
        String[] labels = {"홈", "추천", "보유", "주문", "성과"};
        tabs = new TabItemView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            tabs[i] = new TabItemView(this, i + 1, labels[i], accentColor, mutedColor);
            tabs[i].setOnClickListener(new TabClickListener(this, i, 0));
            bar.addView(tabs[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        View line = new View(this);
        line.setBackgroundColor(dividerColor);
        column.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        column.addView(bar);
        frame.addView(column, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        // Runs after setContentView, so the padding is applied to the frame once it is the content
        // view.
        app.util3.AppHelpers.applySystemBarPadding(frame);
    }

    public void selectTab(int tab) {
        currentTab = tab;
        // Cleared so that a detail page's ticker does not outlive a tab switch.
        currentQuery = null;
        for (int i = 0; i < tabs.length; i++) tabs[i].setActive(i == tab);
        switch (tab) {
            case 0: buildHomeView(); break;
            case 1: showScanResults(); break;
            case 2: buildPortfolioView(); break;
            case 3: buildOrderPlanPanel(); break;
            case 4: buildPerformanceView(); break;
            case 6: buildSettingsPage(); break;
            // Index 5 and any other unlisted value open the account form.
            default: buildAccountView(); break;
        }
        // Applied after the page is rebuilt, so every tab opens at the top.
        scrollView.scrollTo(0, 0);
    }

    public LinearLayout resetPage(int tab) {
        currentTab = tab;
        // Every page builder starts here. Clearing callbacks together with the views means
        // realtime updates only reach rows of the new page.
        pageColumn.removeAllViews();
        callbacks.clear();
        return pageColumn;
    }

    public void buildHomeView() {
        LinearLayout page = resetPage(0);
        SharedPreferences onboarding = getSharedPreferences("avs_mobile_onboarding", 0);
        // The first-visit card shows only while it has not been dismissed and the stored account
        // config is invalid. Its close button gets the preferences and the card itself.
        if (!onboarding.getBoolean("first_journey_dismissed", false) && !repository.configStore.loadConfig().isValid()) {
            LinearLayout journey = createCard();
            journey.addView(createText("처음 오셨나요?", 16f, primaryTextColor, Typeface.BOLD));
            journey.addView(createText("계좌를 연결하거나 가상투자로 시작한 뒤 추천종목분석을 실행하세요.", 13f, mutedColor, 0), topMarginParams(6));
            LinearLayout buttons = createRow(0);
            buttons.addView(createToolButton("계좌 설정", new MainActionListener(this, 9)));
            buttons.addView(createToolButton("둘러보기", new MainActionListener(this, 27)));
            buttons.addView(createToolButton("닫기", new ActionClickListener(6, onboarding, journey)));
            journey.addView(buttons, topMarginParams(10));
            page.addView(journey, createFullWidthParams(8));
        }

        LinearLayout status = createCard();
        // rootLayout and flowLayout are replaced on every home build. refreshStatus and
        // updateAutoTradeStatus fill them later, asynchronously.
        rootLayout = createColumn(0);
        status.addView(rootLayout);
        flowLayout = createRow(0);
        android.widget.HorizontalScrollView chips = new android.widget.HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        chips.addView(flowLayout);
        status.addView(chips, topMarginParams(8));
        LinearLayout controls = createRow(0);
        startButton = createActionButton("자동매매 시작", accentColor, new MainActionListener(this, 5));
        stopButton = createActionButton("자동매매 중지", mutedColor, new MainActionListener(this, 7));
        controls.addView(startButton, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(stopButton, new LinearLayout.LayoutParams(0, -2, 1));
        status.addView(controls, topMarginParams(10));
        // The notice line appears only for a non-empty title. Its time goes through parseLong, so
        // a blank or malformed stored value becomes 0.
        String noticeTitle = repository.database.getAppState("user_notice_title");
        if (!noticeTitle.isEmpty()) {
            TextView notice = createText("알림 · " + noticeTitle, 13f, accentColor, Typeface.BOLD);
            notice.setOnClickListener(new ActionClickListener(3, this, new app.chart.NavItem(noticeTitle,
                    parseLong(repository.database.getAppState("user_notice_at")), repository.database.getAppState("user_notice_message"), "")));
            status.addView(notice, topMarginParams(8));
        }
        page.addView(status, createFullWidthParams(8));
        // Buttons first reflect the stored enabled flag; the status panel is then filled by a
        // background refresh.
        updateStartButton();
        reloadStatusPanel();

        LinearLayout news = createCard();
        news.setOnClickListener(new MainActionListener(this, 15));
        news.addView(createText("핫이슈", 12f, accentColor, Typeface.BOLD));
        breakingTitleView = createText("뉴스를 불러오는 중", 15f, primaryTextColor, Typeface.BOLD);
        breakingTitleView.setMaxLines(2);
        breakingTitleView.setEllipsize(TextUtils.TruncateAt.END);
        news.addView(breakingTitleView, topMarginParams(4));
        statusView = createText("", 12f, mutedColor, 0);
        news.addView(statusView, topMarginParams(4));
        newsCard = news;
        page.addView(news, createFullWidthParams(10));
        // The new title view starts with placeholder text, so a news item already received is
        // shown again at once.
        if (breakingNewsItem != null) showBreakingNews(breakingNewsItem);

        tickerView = new TickerView(this);
        page.addView(tickerView, new LinearLayout.LayoutParams(-1, dp(30)));
        page.addView(buildMarketPager(), createFullWidthParams(6));

        LinearLayout actions = createRow(0);
        actions.addView(createToolButton("시장정보 갱신", new MainActionListener(this, 22)), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(createToolButton("추천종목분석", new MainActionListener(this, 16)), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(actions, createFullWidthParams(10));
        // Fills the new views from current caches without waiting, then posts loops 0 to 3 to
        // fetch fresh data.
        updateTicker();
        refreshMarkets();
        updateNightQuoteViews();
        postLoops(0, 1, 2, 3);
    }

    /** Three pages (domestic, night futures, macro) that snap one page per fling. */
    public View buildMarketPager() {
        LinearLayout card = createCard();
        TextView title = createText("", 14f, primaryTextColor, Typeface.BOLD);
        card.addView(title);
        // Each page is the screen width less 56dp. SnapScrollView receives this width and the page
        // count so each fling lands on a page edge.
        int pageWidth = getResources().getDisplayMetrics().widthPixels - dp(56);
        SnapScrollView pager = new SnapScrollView(this);
        pager.setHorizontalScrollBarEnabled(false);
        pager.pageWidth = pageWidth;
        pager.pageCount = 3;
        LinearLayout strip = createRow(0);
        // Both collections hold views of the previous pager, so they are emptied before marketRow
        // and the night loop below add the new ones.
        marketRows.clear();
        nightQuoteViews.clear();
        LinearLayout domestic = createColumn(0);
        domestic.addView(marketRow("market_kospi", "코스피"));
        domestic.addView(marketRow("market_kosdaq", "코스닥"), topMarginParams(8));
        LinearLayout night = createColumn(0);
        for (int i = 0; i < 3; i++) {
            TextView quote = createText("", i == 0 ? 20f : 13f, i == 0 ? primaryTextColor : mutedColor, i == 0 ? Typeface.BOLD : 0);
            nightQuoteViews.add(quote);
            night.addView(quote, topMarginParams(i == 0 ? 0 : 4));
        }
        LinearLayout macro = createColumn(0);
        // The five macro keys are cache prefixes; marketValue and refreshMarkets read key +
        // "_value" and key + "_change".
        String[][] macros = {{"night_usdkrw", "원/달러"}, {"night_nasdaq100", "나스닥100"}, {"night_oil", "WTI"}, {"night_gold", "금"}, {"night_us10y", "미 10년물"}};
        for (String[] m : macros) macro.addView(marketRow(m[0], m[1]), topMarginParams(4));
        for (LinearLayout p : new LinearLayout[]{domestic, night, macro}) strip.addView(p, new LinearLayout.LayoutParams(pageWidth, -2));
        pager.addView(strip);
        pager.setOnScrollChangeListener(new ScrollPeriodListener(this, pageWidth, title));
        // fontScale holds the remembered pager page. It chooses the title here and the starting
        // page in ScrollToPositionTask, which is posted so it runs on the main thread after this
        // build returns.
        title.setText(RebalanceStore.formatMarketTab("krx_day".equals(getCachedValue("night_kospi200_kind")) ? "주간선물" : "야간선물", fontScale));
        pager.post(new ScrollToPositionTask(pager, fontScale, pageWidth));
        card.addView(pager, topMarginParams(8));
        chartView = pager;
        return card;
    }

    public View marketRow(String key, String label) {
        LinearLayout row = createRow(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = createText(label, 14f, secondaryTextColor, 0);
        TextView price = createText("-", 15f, primaryTextColor, Typeface.BOLD);
        TextView change = createText("", 13f, mutedColor, 0);
        SparklineView line = new SparklineView(this);
        TextView time = createText("", 11f, mutedColor, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(line, new LinearLayout.LayoutParams(dp(70), dp(28)));
        LinearLayout values = createColumn(0);
        values.setGravity(Gravity.END);
        values.addView(price);
        values.addView(change);
        row.addView(values, new LinearLayout.LayoutParams(0, -2, 1));
        // Registered under the cache key; refreshMarkets later writes priceView, changeView and
        // infoView (the sparkline) of this row.
        marketRows.put(key, new ResultViews(name, price, line, change, null, null, time));
        return row;
    }


    public void showScanResults() {
        LinearLayout page = resetPage(1);
        currentQuery = null;
        LinearLayout modes = createRow(0);
        Button recommended = createToolButton("추천종목", new MainActionListener(this, 19));
        Button watchlist = createToolButton("관심종목", new MainActionListener(this, 20));
        // dataLoaded selects watchlist mode. The third button then adds a ticker (action 21)
        // instead of running the analysis (action 16).
        recommended.setSelected(!dataLoaded);
        watchlist.setSelected(dataLoaded);
        modes.addView(recommended, new LinearLayout.LayoutParams(0, -2, 1));
        modes.addView(watchlist, new LinearLayout.LayoutParams(0, -2, 1));
        modes.addView(createToolButton(dataLoaded ? "종목 추가" : "분석 실행", new MainActionListener(this, dataLoaded ? 21 : 16)), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(modes);
        LinearLayout tools = createRow(0);
        Spinner bucket = createSpinner(new String[]{"전체", "단기", "중기", "장기", "알파바이퍼"});
        // Only recommendation mode uses the remembered bucket position in pendingRequests.
        // Watchlist mode forces "all" and disables the spinner.
        bucket.setSelection(dataLoaded ? 0 : pendingRequests, false);
        bucket.setEnabled(!dataLoaded);
        Spinner sort = createSpinner(new String[]{"AVS 점수순", "등락률순", "거래대금순"});
        tools.addView(bucket, new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(sort, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(tools, topMarginParams(8));
        String key = "candidate_view_mode";
        Button grid = createToolButton("카드", null);
        Button list = createToolButton("목록", null);
        LinearLayout info = createRow(0);
        if (!dataLoaded) {
            info.addView(createToolButton("순위 기준", new MainActionListener(this, 17)), new LinearLayout.LayoutParams(0, -2, 1));
            info.addView(createToolButton("수집 대기열", new MainActionListener(this, 18)), new LinearLayout.LayoutParams(0, -2, 1));
        }
        info.addView(grid, new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(list, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(info, topMarginParams(6));
        LinearLayout container = createColumn(0);
        page.addView(container, topMarginParams(10));
        // Watchlist rows come from the database and recommendation rows from the repository's
        // latest scan.
        List results = dataLoaded ? repository.database.loadWatchlist() : repository.getScanResults();
        // Cards are the default: any stored candidate_view_mode other than "list", including an
        // empty value, renders cards.
        CandidateListRenderer renderer = new CandidateListRenderer(this, container, bucket, results, sort,
                !"list".equals(repository.database.getAppState(key)));
        MultiModeRunnable selection = new MultiModeRunnable(this, key, grid, list, 0);
        grid.setOnClickListener(new SelectableButtonClickListener(this, grid, key, selection, new MainActivityTask(this, 14), 1));
        list.setOnClickListener(new SelectableButtonClickListener(this, list, key, selection, new MainActivityTask(this, 14), 0));
        // The selection highlight is applied before the first render, and the spinner listeners
        // are attached afterwards.
        selection.run();
        renderer.run();
        bucket.setOnItemSelectedListener(new SpinnerSelectionListener(this, renderer));
        sort.setOnItemSelectedListener(new SelectionListener(5, renderer));
        // In watchlist mode loop 4 is rescheduled to 15 s from now, replacing any earlier posting;
        // nothing is scheduled while paused.
        if (dataLoaded && !adRequested) {
            mainHandler.removeCallbacks(loops[4]);
            mainHandler.postDelayed(loops[4], 15000L);
        }
    }

    /** The tickers shown in tab 1, in display order; their quotes are kept fresh while shown. */
    public void listLayout(List<String> visibleTickers) {
        // Copied so that later changes to the caller's list do not change what requestDialogUpdate
        // refreshes.
        visibleTickerList = new ArrayList<>(visibleTickers);
    }

    /** Refreshes the quotes of the watchlist shown in tab 1, then redraws it (MainActivityTask 4). */
    public void requestDialogUpdate(Button button) {
        // A snapshot for the worker, because visibleTickerList may be replaced on the main thread
        // while the loop runs.
        List<String> tickers = new ArrayList<>(visibleTickerList);
        submitTask(networkExecutor, () -> {
            for (String ticker : tickers) {
                try {
                    org.json.JSONObject quote = repository.fetchQuoteForTicker(ticker);
                    // Missing fields default to "0", but parseAmount and Double.parseDouble still
                    // throw on text such as "" or "-". That ticker is then skipped by the catch
                    // below.
                    repository.database.updateWatchlistPrice(ticker, parseAmount(quote.optString("stck_prpr", "0")),
                            Double.parseDouble(quote.optString("prdy_ctrt", "0")),
                            parseAmount(quote.optString("stck_hgpr", "0")), parseAmount(quote.optString("stck_lwpr", "0")));
                } catch (Exception ignored) {
                    // a failed quote keeps the stored one
                }
            }
            // One redraw is posted after every ticker has been tried, not one per ticker.
            mainHandler.post(new MainActivityTask(this, 4));
        });
    }

    public void showStockDetail(ScanResult result) {
        LinearLayout page = resetPage(1);
        currentQuery = result.ticker;
        LinearLayout head = createRow(0);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(createToolButton("← 목록", new MainActionListener(this, 6)));
        boolean watched = repository.database.isWatchlisted(result.ticker);
        head.addView(createToolButton(watched ? "★ 관심" : "☆ 관심", new WatchlistClickListener(this, result, 3)));
        page.addView(head);
        LinearLayout card = createCard();
        card.addView(createText(result.name + " " + result.ticker, 20f, primaryTextColor, Typeface.BOLD));
        // Colour uses the rate times 100 rounded, so 0.004% rounds to 0 and stays neutral, while
        // 0.005% rounds to 1 and shows as rising.
        card.addView(createText(formatWon(result.price) + "  " + String.format(Locale.KOREA, "%+.2f%%", result.changeRate), 16f,
                profitOrLossColor(Math.round(result.changeRate * 100)), Typeface.BOLD), topMarginParams(6));
        card.addView(createDataRow("전략", primaryTextColor, result.bucket), topMarginParams(8));
        card.addView(createDataRow("AVS 점수", primaryTextColor, String.format(Locale.KOREA, "%.1f", result.score)), topMarginParams(4));
        card.addView(createDataRow("거래대금", primaryTextColor, formatKoreanAmount(result.tradingValue) + "원"), topMarginParams(4));
        card.addView(createText(result.reason, 13f, mutedColor, 0), topMarginParams(8));
        page.addView(card, createFullWidthParams(8));
        LinearLayout insight = createColumn(0);
        // Registered before the fetch is submitted, so a result that arrives quickly can still
        // find this container.
        viewTags.put(result.ticker, insight);
        insight.addView(createEmptyText("수급 자료 조회 중"));
        page.addView(insight, createFullWidthParams(8));
        LinearLayout chartSection = createColumn(0);
        page.addView(chartSection, createFullWidthParams(8));
        // Set.add returns false while a fetch for this ticker is outstanding, so reopening the
        // page does not start a second one.
        if (activeTasks.add(result.ticker)) {
            submitTask(networkExecutor, new ActionRunnable(6, this, result.ticker, null));
        }
        // The chart is built on the section's first draw, after layout gives it a width, instead
        // of during page construction.
        chartSection.getViewTreeObserver().addOnDrawListener(new OneShotDrawListener(this, chartSection, new ActionRunnable(5, this, result, chartSection)));
        scrollView.scrollTo(0, 0);
    }

    public void renderCandidate(LinearLayout view, CandidateInsight insight, String statusText) {
        view.removeAllViews();
        view.addView(buildSectionTitle("수급·가격대"));
        // A null insight shows statusText, such as a loading or error note, under the section
        // title in place of the rows.
        if (insight == null) {
            view.addView(createEmptyText(statusText));
            return;
        }
        view.addView(createDataRow("52주 최고", primaryTextColor, formatWon(insight.high52)), topMarginParams(6));
        view.addView(createDataRow("52주 최저", primaryTextColor, formatWon(insight.low52)), topMarginParams(4));
        // Net share counts are coloured by sign: positive rising, negative falling, zero neutral.
        view.addView(createDataRow("외국인 순매수", profitOrLossColor(insight.foreignShares), numberFormat.format(insight.foreignShares) + "주"), topMarginParams(4));
        view.addView(createDataRow("기관 순매수", profitOrLossColor(insight.institutionShares), numberFormat.format(insight.institutionShares) + "주"), topMarginParams(4));
        view.addView(createText(insight.flowDays + "일 누적 · " + insight.flowDate, 12f, mutedColor, 0), topMarginParams(6));
    }

    public void loadChartData(ScanResult result, ChartInterval interval, ChartView chart, TextView label, long[] requestIds) {
        // requestIds[0] always holds the newest id. The task gets both its own id and the array,
        // so a slower earlier load can be told apart from the latest.
        long id = ++requestIds[0];
        label.setText(interval.label + " 불러오는 중");
        submitTask(networkExecutor, new ChartLoadTask(this, result, interval, chart, id, requestIds, label));
    }

    public void buildPortfolioView() {
        LinearLayout page = resetPage(2);
        AccountConfig config = repository.configStore.loadConfig();
        AccountSnapshot snapshot = repository.loadSnapshot();
        LinearLayout summary = createCard();
        // An invalid config shows a not-set label, but the snapshot below is still rendered.
        summary.addView(createText(config.isValid() ? config.broker.label + " " + config.modeLabel() + " " + config.maskedAccount() : "계좌 미설정",
                14f, secondaryTextColor, Typeface.BOLD));
        summary.addView(createText(formatWon(snapshot.totalValue), 24f, primaryTextColor, Typeface.BOLD), topMarginParams(6));
        summary.addView(createDataRow("평가손익", profitOrLossColor(snapshot.profitLoss),
                formatSignedWon(snapshot.profitLoss) + String.format(Locale.KOREA, " (%+.2f%%)", snapshot.returnRate)), topMarginParams(6));
        summary.addView(createDataRow("예수금", primaryTextColor, formatWon(snapshot.cash)), topMarginParams(4));
        LinearLayout buttons = createRow(0);
        buttons.addView(createToolButton("잔고 갱신", new MainActionListener(this, 10)), new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(createToolButton("접수 확인", new MainActionListener(this, 13)), new LinearLayout.LayoutParams(0, -2, 1));
        // The open-orders button appears only for that broker in real mode.
        if (config.broker == AccountConfig.Broker.KB && config.isReal()) {
            buttons.addView(createToolButton("미체결 조회", new ActionClickListener(9, this, config)), new LinearLayout.LayoutParams(0, -2, 1));
        }
        summary.addView(buttons, topMarginParams(10));
        page.addView(summary, createFullWidthParams(8));
        LinearLayout tools = createRow(0);
        tools.setGravity(Gravity.END);
        String key = "holdings_view_mode";
        Button grid = createToolButton("카드", null);
        Button list = createToolButton("목록", null);
        MultiModeRunnable selection = new MultiModeRunnable(this, key, grid, list, 0);
        // Switching view mode rebuilds the whole portfolio page instead of re-rendering only the
        // holdings list.
        grid.setOnClickListener(new SelectableButtonClickListener(this, grid, key, selection, this::buildPortfolioView, 1));
        list.setOnClickListener(new SelectableButtonClickListener(this, list, key, selection, this::buildPortfolioView, 0));
        selection.run();
        tools.addView(grid);
        tools.addView(list);
        page.addView(tools, topMarginParams(8));
        LinearLayout holdings = createColumn(0);
        page.addView(holdings, topMarginParams(6));
        // Renders the snapshot's positions into holdings synchronously, during this build.
        new ActionRunnable(1, this, holdings, snapshot.positions).run();
    }

    public void buildOrderPlanPanel() {
        LinearLayout page = resetPage(3);
        AccountConfig config = repository.configStore.loadConfig();
        LinearLayout buttons = createRow(0);
        buttons.addView(createToolButton("계획 갱신", new MainActionListener(this, 12)), new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(createToolButton("접수 확인", new MainActionListener(this, 13)), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(buttons);
        LinearLayout help = createRow(0);
        help.addView(createToolButton("실행 기준", new MainActionListener(this, 14)), new LinearLayout.LayoutParams(0, -2, 1));
        help.addView(createToolButton("청산 기준", new MainActionListener(this, 23)), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(help, topMarginParams(6));
        Spinner side = createSpinner(new String[]{"전체", "매수", "매도"});
        page.addView(side, topMarginParams(8));
        LinearLayout groups = createColumn(0);
        page.addView(groups, topMarginParams(6));
        // Plan items are loaded once per page build. The side spinner re-runs the same renderer
        // over that list.
        OrderGroupRenderer renderer = new OrderGroupRenderer(this, groups, repository.database.loadOrderPlanItems(), side, config);
        renderer.run();
        side.setOnItemSelectedListener(new SelectionListener(5, renderer));
        LinearLayout header = createRow(0);
        header.addView(createText("수동 주문", 15f, primaryTextColor, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1));
        styleExpandableHeader(header);
        IconView icon = createExpandIcon();
        header.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout detail = createColumn(0);
        detail.setVisibility(View.GONE);
        // The manual-order section starts collapsed. Its content comes from OrderPanelSupplier,
        // and its open state is kept under key "order:manual".
        bindExpandableSection(header, detail, icon, "order:manual", "수동 주문", new OrderPanelSupplier(this, config));
        page.addView(header, topMarginParams(14));
        page.addView(detail);
    }

    public void buildPerformanceView() {
        LinearLayout page = resetPage(4);
        PerformanceReport.Period[] periods = PerformanceReport.Period.values();
        // The stored period position is clamped into range; for example, position 9 with four
        // periods selects index 3.
        PerformanceReport.Period period = periods[Math.max(0, Math.min(retryCount, periods.length - 1))];
        // "Today" is Seoul's date, so the window and the forward button follow the market's
        // calendar rather than the device's.
        LocalDate latest = LocalDate.now(ZoneId.of("Asia/Seoul"));
        PerformanceWindow window = new PerformanceWindow(period, lastSyncDate, latest);
        String[] labels = new String[periods.length];
        for (int i = 0; i < periods.length; i++) labels[i] = periods[i].label;
        Spinner periodSpinner = createSpinner(labels);
        periodSpinner.setSelection(retryCount, false);
        periodSpinner.setOnItemSelectedListener(new SelectionListener(2, this));
        page.addView(periodSpinner);
        LinearLayout nav = createRow(0);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.addView(createToolButton("◀", new PeriodNavigationListener(this, window, 0)));
        nav.addView(createToolButton(window.from + " ~ " + window.to, new PeriodNavigationListener(this, window, 1)), new LinearLayout.LayoutParams(0, -2, 1));
        Button forward = createToolButton("▶", new PeriodNavigationListener(this, window, 2));
        // Disabled when the window cannot move past latest.
        forward.setEnabled(window.canGoForward(latest));
        nav.addView(forward);
        page.addView(nav, topMarginParams(6));
        page.addView(createToolButton("체결내역 갱신", new ActivityActionClickListener(this, period, window, 2)), createFullWidthParams(6));
        LinearLayout subTabs = createRow(0);
        String[] names = {"요약", "종목별", "체결내역"};
        ProgressIndexListener onSelect = new ProgressIndexListener(this);
        for (int i = 0; i < names.length; i++) {
            // Each sub-tab listener gets its index and the currently selected index, and reports
            // to onSelect.
            Button b = createToolButton(names[i], new IndexClickListener(i, selectedTab, onSelect));
            b.setSelected(i == selectedTab);
            subTabs.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(subTabs, topMarginParams(8));
        // The report is read synchronously on the main thread for the chosen window.
        PerformanceReport report = repository.loadPerformanceReport(period, window.from, window.to);
        LinearLayout body = createCard();
        page.addView(body, createFullWidthParams(8));
        if (selectedTab == 0) {
            body.addView(createText("실현손익", 13f, mutedColor, 0));
            body.addView(createText(formatSignedWon(report.totalProfitLoss), 24f, profitOrLossColor(report.totalProfitLoss), Typeface.BOLD), topMarginParams(4));
            body.addView(createDataRow("거래", primaryTextColor, report.tradeCount + "건 · 승 " + report.wins + " / 패 " + report.losses), topMarginParams(8));
            body.addView(createDataRow("승률", primaryTextColor, String.format(Locale.KOREA, "%.1f%%", report.winRate() * 100)), topMarginParams(4));
            body.addView(createDataRow("총이익 / 총손실", primaryTextColor, formatWon(report.grossProfit) + " / " + formatWon(report.grossLoss)), topMarginParams(4));
            for (PerformanceReport.Bucket bucket : report.buckets) {
                body.addView(createDataRow(bucket.label, profitOrLossColor(bucket.profitLoss), formatSignedWon(bucket.profitLoss) + " · " + bucket.trades + "건"), topMarginParams(4));
            }
            body.addView(createToolButton("손익확정 내역", new ActionClickListener(1, this, report)), createFullWidthParams(10));
        } else if (selectedTab == 1) {
            if (report.byTicker.isEmpty()) body.addView(createEmptyText("선택 기간의 손익확정 내역이 없습니다."));
            for (PerformanceReport.Breakdown b : report.byTicker) {
                body.addView(createDataRow(b.label, profitOrLossColor(b.profitLoss), formatSignedWon(b.profitLoss) + " · " + b.trades + "건"), topMarginParams(4));
            }
        } else {
            // First page of fills: empty query and no cursor.
            ExecutionHistory history = repository.loadMoreFills(window.from.toString(), window.to.toString(), "", null);
            LinearLayout rows = createColumn(0);
            body.addView(rows);
            if (history.fills.isEmpty()) {
                rows.addView(createEmptyText("선택 기간의 체결내역이 없습니다."));
                return;
            }
            appendFillRows(rows, history.fills);
            // More is offered only when the first page is full-sized and incomplete; for example,
            // 10 fills out of 37 shows the button, 7 out of 7 does not.
            if (history.fills.size() >= 10 && history.fills.size() < history.count) {
                // One-slot array holding the last fill as the paging cursor, passed to the
                // listener together with the shown count.
                ExecutionHistory.Fill[] last = {history.fills.get(history.fills.size() - 1)};
                Button more = createToolButton("더 보기", null);
                more.setOnClickListener(new FillsLoadMoreListener(this, window, "", last, rows, new int[]{history.fills.size()}, more));
                body.addView(more, createFullWidthParams(8));
            }
        }
    }

    public void appendFillRows(LinearLayout container, List<ExecutionHistory.Fill> fills) {
        for (ExecutionHistory.Fill fill : fills) {
            LinearLayout row = createColumn(0);
            // Only the buy label gets buyColor; every other side, sells included, gets sellColor.
            row.addView(createDataRow(fill.name + " " + fill.side, "매수".equals(fill.side) ? buyColor : sellColor,
                    numberFormat.format(fill.quantity) + "주 · " + formatWon(fill.price)));
            // The exit reason is appended only when present and non-empty.
            row.addView(createText(fill.date + " " + fill.time + (fill.exitReason == null || fill.exitReason.isEmpty() ? "" : " · " + fill.exitReason),
                    12f, mutedColor, 0), topMarginParams(2));
            container.addView(row, topMarginParams(8));
            container.addView(createDivider(), topMarginParams(8));
        }
    }

    /** Tab 5: broker account form. */
    public void buildAccountView() {
        LinearLayout page = resetPage(5);
        AccountConfig stored = repository.configStore.loadConfig();
        page.addView(buildSectionTitle("계좌 설정"));
        AccountConfig.Broker[] brokers = AccountConfig.Broker.values();
        String[] brokerLabels = new String[brokers.length];
        for (int i = 0; i < brokers.length; i++) brokerLabels[i] = brokers[i].label;
        Spinner broker = createSpinner(brokerLabels);
        Spinner mode = createSpinner(new String[]{"가상", "모의", "실전"});
        broker.setSelection(stored.broker.ordinal(), false);
        // The mode spinner order is virtual, mock, real, so any config that is neither virtual nor
        // real maps to mock.
        mode.setSelection(stored.isVirtual() ? 0 : stored.isReal() ? 2 : 1, false);
        page.addView(createLabeledRow("증권사", broker), topMarginParams(8));
        page.addView(createLabeledRow("투자 모드", mode), topMarginParams(8));
        EditText appKey = createInputField("App Key", InputType.TYPE_CLASS_TEXT);
        // The secret field is password-masked; the show button gets the field and itself to switch
        // the masking.
        EditText appSecret = createInputField("App Secret", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText account = createInputField("계좌번호", InputType.TYPE_CLASS_NUMBER);
        EditText product = createInputField("상품코드", InputType.TYPE_CLASS_NUMBER);
        EditText cash = createInputField("가상 투자금", InputType.TYPE_CLASS_NUMBER);
        LinearLayout keyRow = wrap(createLabeledField("App Key", appKey));
        LinearLayout secretRow = createColumn(0);
        secretRow.addView(createLabeledField("App Secret", appSecret));
        Button showSecret = createToolButton("보기", null);
        showSecret.setOnClickListener(new ActionClickListener(0, appSecret, showSecret));
        secretRow.addView(showSecret);
        Button pasteKey = createToolButton("붙여넣기", null);
        pasteKey.setOnClickListener(new ViewActionClickListener(this, appKey, com.jalrorio.mobile.model.CredentialInputPolicy.Kind.APP_KEY, "App Key", 0));
        keyRow.addView(pasteKey);
        LinearLayout accountRow = wrap(createLabeledField("계좌번호", account));
        LinearLayout productRow = wrap(createLabeledField("상품코드", product));
        LinearLayout cashRow = wrap(createLabeledField("가상 투자금", cash));
        LinearLayout presets = createRow(0);
        // Presets are shown through formatKoreanAmount: 10,000,000 becomes "1,000만원" and
        // 100,000,000 becomes "1억원".
        for (long amount : new long[]{10000000L, 50000000L, 100000000L}) {
            Button preset = createToolButton(formatKoreanAmount(amount) + "원", null);
            preset.setOnClickListener(new AmountFillListener(cash, amount));
            presets.addView(preset, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout virtualNote = wrap(createText("가상투자는 실제 주문 없이 시세로 체결을 계산합니다.", 12f, mutedColor, 0));
        LinearLayout guideRow = createColumn(0);
        Button guide = createToolButton("API 발급 안내", new SettingsClickListener(this, broker, 1));
        guideRow.addView(guide);
        View storedSecret = createText("저장된 App Secret이 있습니다.", 12f, mutedColor, 0);
        Button save = createActionButton("저장 후 연결 테스트", accentColor, new TradeActionClickListener(this, mode, broker, appKey, appSecret, account, product, cash, 0));
        Button reset = createToolButton("가상계좌 초기화", new TradeActionClickListener(this, mode, broker, appKey, appSecret, account, product, cash, 1));
        for (View v : new View[]{keyRow, secretRow, storedSecret, accountRow, productRow, cashRow, presets, virtualNote, guideRow}) page.addView(v, topMarginParams(8));
        page.addView(save, createFullWidthParams(14));
        page.addView(reset, createFullWidthParams(6));
        // The updater receives every row whose visibility depends on broker and mode, plus the
        // stored secret. It runs once now and again on each spinner change.
        AccountFormUpdater updater = new AccountFormUpdater(this, broker, mode, appKey, appSecret, account, product,
                keyRow, cashRow, secretRow, accountRow, productRow, guideRow, presets, virtualNote, storedSecret,
                stored.appSecret, guide, reset, new Button[]{save}, cash);
        updater.run();
        broker.setOnItemSelectedListener(new BrokerSpinnerListener(this, mode, updater));
        mode.setOnItemSelectedListener(new SelectionListener(3, updater));
    }

    public LinearLayout wrap(View view) {
        LinearLayout box = createColumn(0);
        box.addView(view);
        return box;
    }

    public void buildSettingsPage() {
        LinearLayout page = resetPage(6);
        // Settings has no tab, so no tab stays highlighted.
        for (TabItemView tab : tabs) tab.setActive(false);
        page.addView(buildSectionTitle("화면"));
        Spinner theme = createSpinner(new String[]{"다크", "라이트", "시스템"});
        String mode = getSharedPreferences("avs_platform_ui", 0).getString("color_mode", "SYSTEM");
        // Spinner order is dark, light, system; any unrecognised stored mode selects system.
        theme.setSelection("DARK".equals(mode) ? 0 : "LIGHT".equals(mode) ? 1 : 2, false);
        page.addView(createLabeledRow("테마", theme), topMarginParams(6));
        page.addView(createToolButton("테마 적용", new SettingsClickListener(this, theme, 0)), createFullWidthParams(6));

        page.addView(buildSectionTitle("운용"), topMarginParams(18));
        // Emptied before the keys "operation" and "schedule" are registered again for this page's
        // views.
        settingsSummaries.clear();
        page.addView(settingSummary("operation", repository.currentOperationMode().label), topMarginParams(6));
        page.addView(buildOperationSettings(), topMarginParams(6));
        page.addView(settingSummary("schedule", ""), topMarginParams(12));
        LinearLayout schedule = createColumn(0);
        // The tag FALSE marks the schedule as read-only. ToggleTagClickListener switches it, and
        // renderSchedule reads it back.
        schedule.setTag(Boolean.FALSE);
        renderSchedule(schedule);
        page.addView(schedule, topMarginParams(6));

        page.addView(buildSectionTitle("권한·데이터"), topMarginParams(18));
        // ids and names are paired by index, so both arrays must stay the same length and order.
        int[] ids = {1, 24, 25, 26, 2, 0, 28, 4};
        String[] names = {"계좌 설정", "정확한 알람 권한", "배터리 최적화 제외", "진단 로그 내보내기", "저장 데이터 관리", "광고 개인정보 옵션", "개인정보처리방침", "웹사이트"};
        for (int i = 0; i < ids.length; i++) page.addView(createToolButton(names[i], new MainActionListener(this, ids[i])), createFullWidthParams(6));
        page.addView(buildSectionTitle("제품 업데이트"), topMarginParams(18));
        TextView updateStatus = createText("", 13f, mutedColor, 0);
        Button updateButton = createToolButton("업데이트 확인", new MainActionListener(this, 29));
        page.addView(updateStatus, topMarginParams(4));
        page.addView(updateButton, createFullWidthParams(6));
        // The update manager's status target is replaced by this page's views and immediately
        // shows the current status and checking flag.
        accountSession.statusView = new app.dispatch.CheckBoxClickListener(0, this, updateStatus, new Button[]{updateButton});
        accountSession.statusView.showStatus(accountSession.status, accountSession.checking);
        page.addView(createToolButton("앱 종료", v -> onBackPressed()), createFullWidthParams(6));
        scrollView.scrollTo(0, 0);
    }

    public View settingSummary(String key, String value) {
        TextView view = createText(value, 13f, mutedColor, 0);
        settingsSummaries.put(key, view);
        return view;
    }

    public void setSettingsValue(String key, String summary) {
        TextView view = settingsSummaries.get(key);
        // Does nothing for an unknown key, for example when the settings page has not been built.
        if (view != null) view.setText(summary);
    }

    public View buildOperationSettings() {
        com.jalrorio.mobile.model.OperationSettings s = repository.getAutoTradeSettings();
        LinearLayout box = createCard();
        String[] modeLabels = new String[com.jalrorio.mobile.model.OperationMode.values().length];
        for (int i = 0; i < modeLabels.length; i++) modeLabels[i] = com.jalrorio.mobile.model.OperationMode.values()[i].label;
        Spinner modeSpinner = createSpinner(modeLabels);
        modeSpinner.setSelection(repository.currentOperationMode().ordinal(), false);
        com.jalrorio.mobile.model.PositionHorizon[] horizons = com.jalrorio.mobile.model.PositionHorizon.values();
        // The last horizon value is not offered. selectableHorizonIndex maps the stored horizon
        // into the offered range.
        String[] horizonLabels = new String[horizons.length - 1];
        for (int i = 0; i < horizonLabels.length; i++) horizonLabels[i] = horizons[i].label;
        Spinner horizonSpinner = createSpinner(horizonLabels);
        horizonSpinner.setSelection(OperationControlPolicy.selectableHorizonIndex(repository.getTradingHorizon()), false);
        com.jalrorio.mobile.model.OperationSettings.Rebalance[] rebalances = com.jalrorio.mobile.model.OperationSettings.Rebalance.values();
        String[] rebalanceLabels = new String[rebalances.length];
        for (int i = 0; i < rebalances.length; i++) rebalanceLabels[i] = rebalances[i].label;
        Spinner rebalance = createSpinner(rebalanceLabels);
        rebalance.setSelection(s.rebalance.ordinal(), false);
        CheckBox reinvest = createCheckBox("수익 재투자", s.reinvestProfit);
        CheckBox confirm = createCheckBox("자동매매 시작 전 확인", s.confirmBeforeAutoTrade);
        EditText maxPositions = numberField(String.valueOf(s.maxPositions));
        // Ratios are stored as fractions and edited as percent; for example, 0.25 becomes 25.0,
        // shown as "25".
        EditText maxRatio = numberField(plain(s.maxPositionRatio * 100));
        EditText minCash = numberField(plain(s.minCashRatio * 100));
        EditText sectors = createInputField("제외 업종", InputType.TYPE_CLASS_TEXT);
        sectors.setText(s.sectors);
        EditText stopLoss = numberField(plain(s.stopLossRate));
        EditText take1 = numberField(plain(s.takeProfit1));
        EditText take2 = numberField(plain(s.takeProfit2));
        EditText take3 = numberField(plain(s.takeProfit3));
        EditText split1 = numberField(String.valueOf(s.buySplit1));
        EditText split2 = numberField(String.valueOf(s.buySplit2));
        EditText dailyBuy = numberField(plain(s.maxDailyBuyRatio * 100));
        EditText dailySell = numberField(plain(s.maxDailySellRatio * 100));
        box.addView(createLabeledRow("운용 방식", modeSpinner));
        LinearLayout horizonRow = wrap(createLabeledRow("보유 기간", horizonSpinner));
        LinearLayout rebalanceRow = wrap(createLabeledRow("리밸런싱", rebalance));
        LinearLayout manual = createColumn(0);
        manual.addView(createLabeledField("손절 %", stopLoss));
        manual.addView(createLabeledField("1차 익절 %", take1));
        manual.addView(createLabeledField("2차 익절 %", take2));
        manual.addView(createLabeledField("3차 익절 %", take3));
        LinearLayout general = createColumn(0);
        general.addView(reinvest);
        general.addView(confirm);
        general.addView(createLabeledField("최대 보유 종목 수", maxPositions));
        general.addView(createLabeledField("종목당 최대 비중 %", maxRatio));
        general.addView(createLabeledField("최소 현금 비중 %", minCash));
        general.addView(createLabeledField("제외 업종", sectors));
        general.addView(createLabeledField("1차 분할매수 %", split1));
        general.addView(createLabeledField("2차 분할매수 %", split2));
        general.addView(createLabeledField("일 최대 매수 비중 %", dailyBuy));
        general.addView(createLabeledField("일 최대 매도 비중 %", dailySell));
        box.addView(horizonRow);
        box.addView(rebalanceRow);
        box.addView(general);
        box.addView(manual);
        // Shows or hides the horizon, rebalance, general and manual sections for the selected
        // mode. It runs once now and again when the mode changes.
        ViewRefreshTask sections = new ViewRefreshTask(modeSpinner, general, horizonSpinner, horizonRow, rebalance, rebalanceRow, manual, 1);
        sections.run();
        modeSpinner.setOnItemSelectedListener(new SelectionListener(4, sections));
        // The save listener receives every field and both spinners and reads them only when
        // tapped.
        box.addView(createActionButton("운용 설정 저장", accentColor, new OperationSettingsClickListener(this, maxPositions, reinvest, confirm,
                rebalance, maxRatio, minCash, sectors, stopLoss, take1, take2, take3, split1, split2, dailyBuy, dailySell, modeSpinner, horizonSpinner)),
                createFullWidthParams(10));
        return box;
    }

    public EditText numberField(String value) {
        // Decimal and signed flags allow values such as "-3.5" for the stop-loss field.
        EditText field = createInputField("", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(value);
        return field;
    }

    public static String plain(double value) {
        // Whole values print without ".0", for example 5.0 gives "5", and fractional values keep
        // their decimals, for example 2.5 gives "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    public void renderSchedule(LinearLayout container) {
        container.removeAllViews();
        com.jalrorio.mobile.model.ScheduleSettings s = repository.getScheduleSettings();
        // Tag TRUE means edit mode. Any other tag, including null, shows the read-only summary.
        boolean editing = Boolean.TRUE.equals(container.getTag());
        // The summary line above the section is refreshed on every render, in both modes.
        setSettingsValue("schedule", "운용 시작 " + (s.autoTradeEnabled ? s.autoTradeTime : "꺼짐") + " · 거래 종료 " + (s.stopEnabled ? s.stopTime : "꺼짐"));
        if (!editing) {
            container.addView(createDataRow("사전 분석", primaryTextColor, s.operationEnabled ? s.operationTime : "꺼짐"));
            container.addView(createDataRow("운용 시작", primaryTextColor, s.autoTradeEnabled ? s.autoTradeTime : "꺼짐"), topMarginParams(4));
            container.addView(createDataRow("장중 재평가", primaryTextColor, s.intradayReevaluationEnabled ? "켜짐" : "꺼짐"), topMarginParams(4));
            container.addView(createDataRow("거래 종료", primaryTextColor, s.stopEnabled ? s.stopTime : "꺼짐"), topMarginParams(4));
            Button edit = createToolButton("스케줄 편집", new ToggleTagClickListener(this, container, true));
            container.addView(edit, createFullWidthParams(8));
            return;
        }
        TextView unsaved = createText("저장하지 않은 변경이 있습니다.", 12f, warningColor, 0);
        unsaved.setVisibility(View.GONE);
        Button operation = createToolButton(s.operationTime, null);
        Button autoTrade = createToolButton(s.autoTradeTime, null);
        Button stop = createToolButton(s.stopTime, null);
        // All three time buttons share one task built around the unsaved-changes note.
        for (Button b : new Button[]{operation, autoTrade, stop}) {
            b.setOnClickListener(new ActivityActionClickListener(this, b, new app.lifecycle.ActivityTaskRunnable(0, unsaved), 0));
        }
        Switch operationSwitch = createReminderSwitch("사전 분석", s.operationEnabled, null);
        Switch autoSwitch = createReminderSwitch("운용 시작", s.autoTradeEnabled, null);
        Switch intraday = createReminderSwitch("장중 재평가", s.intradayReevaluationEnabled, null);
        Switch stopSwitch = createReminderSwitch("거래 종료", s.stopEnabled, null);
        // Supplier kind 1 builds the row that pairs the analysis time button with its switch.
        container.addView((View) new OrderPlanListSupplier(this, operation, operationSwitch, 1).get());
        container.addView(createSettingRow("운용 시작", autoTrade, autoSwitch), topMarginParams(6));
        container.addView(intraday, topMarginParams(6));
        container.addView(createSettingRow("거래 종료", stop, stopSwitch), topMarginParams(6));
        container.addView(unsaved, topMarginParams(6));
        LinearLayout buttons = createRow(0);
        buttons.addView(createToolButton("취소", new ToggleTagClickListener(this, container, false)), new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(createActionButton("저장", accentColor, new ScheduleSaveListener(this, operation, autoTrade, stop,
                operationSwitch, autoSwitch, intraday, stopSwitch, unsaved, container)), new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(buttons, topMarginParams(8));
    }

    // ---- status panel, markets, news ----

    public void refreshStatus() {
        lastStatusRefreshMillis = System.currentTimeMillis();
        // The timestamp above is stored even when this call returns early.
        if (scanning || rootLayout == null) return;
        scanning = true;
        // panel and generation are captured now, so the result is delivered with the panel and
        // number of this request, even if home is rebuilt meanwhile.
        int generation = ++pauseCount;
        LinearLayout panel = rootLayout;
        if (!submitTask(alertExecutor, () -> {
            List rows = null;
            Exception error = null;
            try {
                // Runs on alertExecutor; any exception is passed on to InfoRowUpdater instead of
                // being lost.
                rows = statusRows();
            } catch (Exception e) {
                error = e;
            }
            mainHandler.post(new InfoRowUpdater(this, panel, generation, error, rows));
        })) scanning = false;
    }

    public void reloadStatusPanel() {
        // Clears the panel's tag before refreshing.
        if (rootLayout != null) rootLayout.setTag(null);
        refreshStatus();
    }

    /** Rows for InfoRowUpdater: 0 title, 1 detail, 2 colour, 3 account, 4 running, 5 mode, 6 session, 7 schedule, 8 regime, 9 checked at, 10 note, 11 blocked. */
    public List<Object> statusRows() {
        AccountConfig config = repository.configStore.loadConfig();
        boolean enabled = repository.isAutoTradeEnabled();
        boolean running = repository.isAutoTradeRunning();
        // The account error is checked only for a valid config.
        String blocked = config.isValid() ? repository.accountError() : "";
        String mode = repository.currentOperationMode().label;
        String title;
        String detail;
        int color;
        // First match wins: invalid config, then account error, then running, then
        // enabled-but-waiting, then off.
        if (!config.isValid()) {
            title = "계좌 설정 필요";
            detail = "계좌를 연결하거나 가상투자로 시작하세요.";
            color = colorWarning;
        } else if (!blocked.isEmpty()) {
            title = "계좌 확인 필요";
            detail = blocked;
            color = colorDanger;
        } else if (running) {
            title = "자동매매 실행 중";
            detail = TradingService.profileName(config) + " · " + mode;
            color = accentColor;
        } else if (enabled) {
            title = "자동매매 대기";
            detail = TradingService.profileName(config) + " · " + mode + " · 예약 시각에 시작합니다.";
            color = infoColor;
        } else {
            title = "자동매매 꺼짐";
            detail = TradingService.profileName(config) + " · " + mode;
            color = primaryTextColor;
        }
        String restriction = repository.tradingRestriction();
        List<Object> rows = new ArrayList<>();
        rows.add(title);
        rows.add(detail);
        // Colour is stored as a boxed Integer. The order of these adds must match the index list
        // above.
        rows.add(color);
        rows.add(TradingService.profileName(config));
        rows.add(running);
        rows.add(mode);
        rows.add(repository.contextKey());
        rows.add(repository.database.getAppState("schedule_status"));
        rows.add(repository.database.getAppState("market_regime"));
        rows.add(System.currentTimeMillis());
        rows.add(restriction == null ? "" : restriction);
        rows.add(!blocked.isEmpty());
        return rows;
    }

    public void bindChips(LinearLayout container, List chips) {
        // Null when home has not been built since the activity started.
        if (container == null) return;
        container.removeAllViews();
        for (Object chip : chips) {
            TextView view = createText(String.valueOf(chip), 12f, secondaryTextColor, 0);
            view.setPadding(dp(10), dp(4), dp(10), dp(4));
            view.setBackground(createBorderedBackground(surfaceColor2, borderColor2, 12));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginEnd(dp(6));
            container.addView(view, params);
        }
    }

    public void updateAutoTradeStatus(LinearLayout chips, boolean running) {
        if (startButton == null) return;
        // Uses the running value passed in, whereas updateStartButton uses the stored enabled
        // flag.
        startButton.setEnabled(!running);
        stopButton.setEnabled(running);
        if (chips != null) bindChips(chips, repository.getStatusChips());
        reloadStatusPanel();
    }

    public void updateStartButton() {
        if (startButton == null || destroyed) return;
        boolean enabled = repository.isAutoTradeEnabled();
        startButton.setEnabled(!enabled);
        stopButton.setEnabled(enabled);
    }

    public void scheduleInsightsRender() {
        mainHandler.post(new MainActivityTask(this, 10));
    }

    /** Starts the service again when auto trading is on but its running session went stale. */
    public void restartAutoTradeIfStale() {
        // All three conditions must hold; a disabled or never-started session is left alone.
        if (repository.isAutoTradeEnabled() && repository.hasActiveSession() && repository.isSessionStale()) startAutoTradeService();
    }

    public void startAutoTradeService() {
        try {
            startService(new Intent(this, AutoTradeService.class).setAction("com.avs.aaa.AUTO_TRADE_START"));
        } catch (RuntimeException e) {
            showToast("자동매매 서비스를 시작할 수 없습니다. " + errorMessage(e));
        }
    }

    public void confirmAutoTrade(AccountConfig config) {
        createThemedDialog().setTitle("자동매매를 시작할까요?")
                .setMessage(TradingService.profileName(config) + "\n" + repository.currentOperationMode().label
                        + "\n\n조건을 충족한 주문이 " + (config.isReal() ? "실전계좌로 전송됩니다." : "자동으로 실행됩니다.")
                        + " 수익은 보장되지 않습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("시작", (dialog, which) -> startAutoTrade())
                .show();
    }

    public void startAutoTrade() {
        // The enabled flag is stored before the service starts, so the service sees auto trading
        // switched on.
        repository.setAutoTradeEnabled(true);
        startAutoTradeService();
        showToast("자동매매를 시작했습니다.");
        updateAutoTradeStatus(flowLayout, true);
    }

    public String getCachedValue(String key) {
        Object value = valueCache.get(key);
        // Returns null for a missing key. parseDouble turns null into 0, which market rows treat
        // as "no data".
        return value == null ? null : value.toString();
    }

    public boolean submitTask(ExecutorService executor, Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            // These executors have unbounded queues, so rejection happens once onDestroy has shut
            // them down.
            return false;
        }
    }

    public void refreshMarkets() {
        if (marketRows.isEmpty()) return;
        for (Map.Entry<String, ResultViews> entry : marketRows.entrySet()) {
            String key = entry.getKey();
            ResultViews views = entry.getValue();
            double value = marketValue(key, "_value");
            double change = marketValue(key, "_change");
            // A row with no value yet keeps its "-" placeholder and gets no sparkline point.
            if (value <= 0) continue;
            views.priceView.setText(String.format(Locale.KOREA, "%,.2f", value));
            views.changeView.setText(String.format(Locale.KOREA, "%+.2f%%", change));
            views.changeView.setTextColor(change > 0 ? upColor : change < 0 ? downColor : mutedColor);
            StringBuilder series = marketSeries.computeIfAbsent(key, k -> new StringBuilder());
            String point = String.valueOf(value);
            // A value is appended only when the series does not already end with it; for example,
            // "2650.1,2651.3" does not take 2651.3 again.
            if (!series.toString().endsWith(point)) {
                if (series.length() > 0) series.append(',');
                series.append(point);
                // Over 2000 characters the oldest point is dropped by deleting up to and including
                // the first comma.
                if (series.length() > 2000) series.delete(0, series.indexOf(",") + 1);
            }
            views.infoView.setLineColor(change >= 0 ? upColor : downColor);
            views.infoView.setSeries(series.toString());
        }
    }

    /** KOSPI and KOSDAQ from the service's latest snapshot, the rest from the stored values. */
    public double marketValue(String key, String suffix) {
        com.jalrorio.mobile.model.MarketSnapshot market = repository.market;
        // Any suffix other than "_value" returns the change rate for the two domestic indices.
        if (market != null && key.equals("market_kospi")) return suffix.equals("_value") ? market.kospiValue : market.kospiChangeRate;
        if (market != null && key.equals("market_kosdaq")) return suffix.equals("_value") ? market.kosdaqValue : market.kosdaqChangeRate;
        return parseDouble(getCachedValue(key + suffix));
    }

    /** Fetches the market indices when none are loaded yet, then redraws the home cards. */
    public void loadMarketIfMissing() {
        // Skipped once the repository holds a market snapshot.
        if (repository.market != null) return;
        submitTask(networkExecutor, () -> {
            try {
                repository.refreshMarket(true);
            } catch (Exception e) {
                // refreshMarket stores the error as operation_market_error
            }
            // Posted on success and on failure, so the home cards also show an error or empty
            // state.
            mainHandler.post(this::refreshDashboard);
        });
    }

    public static double parseDouble(String text) {
        try {
            // "1,234.5" gives 1234.5; null, blank or unparsable text gives 0.
            return text == null || text.trim().isEmpty() ? 0 : Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void updateNightQuoteViews() {
        if (nightQuoteViews.size() < 3) return;
        String kind = "krx_day".equals(getCachedValue("night_kospi200_kind")) ? "주간선물" : "야간선물";
        double value = parseDouble(getCachedValue("night_kospi200_value"));
        double change = parseDouble(getCachedValue("night_kospi200_change"));
        String status = getCachedValue("night_kospi200_status");
        String error = getCachedValue("night_kospi200_error");
        nightQuoteViews.get(0).setText(value > 0 ? String.format(Locale.KOREA, "코스피200 %s %,.2f", kind, value) : "코스피200 " + kind + " 조회 대기");
        nightQuoteViews.get(1).setText(value > 0 ? String.format(Locale.KOREA, "%+.2f%%", change) : "");
        nightQuoteViews.get(1).setTextColor(change > 0 ? upColor : change < 0 ? downColor : mutedColor);
        // A non-empty error takes precedence over the status line.
        nightQuoteViews.get(2).setText(error != null && !error.isEmpty() ? error : status == null ? "" : status);
    }

    public void updateTicker() {
        if (tickerView == null) return;
        StringBuilder text = new StringBuilder();
        String[][] items = {{"market_kospi", "코스피"}, {"market_kosdaq", "코스닥"}, {"night_kospi200", "코스피200 선물"},
                {"night_usdkrw", "원/달러"}, {"night_nasdaq100", "나스닥100"}, {"night_oil", "WTI"}, {"night_gold", "금"}, {"night_us10y", "미 10년물"}};
        for (String[] item : items) {
            double value = marketValue(item[0], "_value");
            // Items without a positive value are left out; if none remain, the waiting text is
            // shown.
            if (value <= 0) continue;
            if (text.length() > 0) text.append("   ·   ");
            text.append(item[1]).append(' ').append(String.format(Locale.KOREA, "%,.2f %+.2f%%", value, marketValue(item[0], "_change")));
        }
        tickerView.setTickerText(text.length() == 0 ? "시장정보 조회 대기" : text.toString());
    }

    /** Applies the latest realtime quotes to every live row in callbacks. */
    public void refreshMarketQuotes() {
        for (Map.Entry<String, HoldingViewState> entry : callbacks.entrySet()) {
            com.jalrorio.mobile.model.RealtimeQuote quote = repository.quotes.get(entry.getKey());
            HoldingViewState view = entry.getValue();
            if (quote == null || quote.price <= 0 || view.priceView == null) continue;
            // Rows with no quantity are watch rows showing price and day change. Held rows show
            // current price, and kind 3 also shows the average price.
            view.priceView.setText(view.quantity <= 0 ? formatWon(quote.price)
                    : "현재 " + formatWon(quote.price) + (view.kind == 3 ? "  ·  평단 " + formatWon(view.averagePrice) : ""));
            if (view.changeView != null && view.quantity <= 0) {
                view.changeView.setText(String.format(Locale.KOREA, "%+.2f%%", quote.changeRate));
                view.changeView.setTextColor(quote.changeRate > 0 ? upColor : quote.changeRate < 0 ? downColor : mutedColor);
            }
            if (view.quantity > 0) {
                // Example: 100 shares at 11,000 with a purchase amount of 1,000,000 gives value
                // 1,100,000, profit +100,000 and +10.00%. With totalValue 5,500,000 the weight
                // line reads 20.0%.
                long value = quote.price * view.quantity;
                long profit = value - view.purchaseAmount;
                view.marketValue = value;
                if (view.changeView != null) {
                    // A zero purchase amount shows 0% instead of dividing by zero.
                    view.changeView.setText(String.format(Locale.KOREA, "%+.2f%%", view.purchaseAmount <= 0 ? 0 : profit * 100.0 / view.purchaseAmount));
                    view.changeView.setTextColor(profitOrLossColor(profit));
                }
                if (view.valueView != null) view.valueView.setText("평가 " + formatWon(value));
                if (view.detailView != null) {
                    view.detailView.setText(formatSignedWon(profit));
                    view.detailView.setTextColor(profitOrLossColor(profit));
                }
                if (view.weightView != null && view.totalValue > 0) {
                    view.weightView.setText(String.format(Locale.KOREA, "계좌 %.1f%%", value * 100.0 / view.totalValue));
                }
            }
        }
    }

    public void refreshDashboard() {
        // Runs only while home is shown and the activity is alive, because it writes home-page
        // views.
        if (currentTab != 0 || destroyed) return;
        updateTicker();
        refreshMarkets();
        updateNightQuoteViews();
        reloadStatusPanel();
    }

    /** Night-market refresh (MainActivityTask 0 clears the flag). */
    public void requestRefresh(boolean force) {
        if (isRefreshing) return;
        isRefreshing = true;
        if (!submitTask(networkExecutor, new BackgroundToggleTask(this, force, 1))) isRefreshing = false;
    }

    /** Night KOSPI200 refresh (MainActivityTask 6 clears the flag). */
    public void requestMarketRefresh(boolean force) {
        if (refreshing) return;
        refreshing = true;
        if (!submitTask(networkExecutor, new BackgroundToggleTask(this, force, 0))) refreshing = false;
    }

    public static void onSyncFinished(MainActivity activity) {
        // Cleared unconditionally, so a later sync can start even if this one ends while paused or
        // on another tab.
        activity.refreshing2 = false;
        if (!activity.destroyed && !activity.adRequested && activity.currentTab == 0) {
            activity.updateTicker();
            activity.refreshMarkets();
        }
    }

    public static void onBackgroundTaskDone(MainActivity activity) {
        // Cleared before the liveness check, so the flag never stays set after destruction.
        activity.autoTradeBusy = false;
        if (!activity.destroyed) activity.updateStartButton();
    }

    public void showBreakingNews(BreakingNewsItem item) {
        // Stored even when home is not built, so buildHomeView can show it again later.
        breakingNewsItem = item;
        if (breakingTitleView == null) return;
        breakingTitleView.setText(item.title);
        statusView.setText(newsMetaText(item));
    }

    public static String newsMetaText(BreakingNewsItem item) {
        // publishedAt of 0 or less omits the time. The formatter has no time zone set and uses the
        // device's.
        String time = item.publishedAt > 0 ? new SimpleDateFormat("MM.dd HH:mm", Locale.KOREA).format(new Date(item.publishedAt)) : "";
        return item.source + (time.isEmpty() ? "" : " · " + time);
    }

    public void refreshInsightsIfDue() {
        // adsLoading keeps a second fetch from starting while one is in flight; it is reset only
        // if the executor rejects the task.
        if (adsLoading) return;
        adsLoading = true;
        lastRefreshMillis = System.currentTimeMillis();
        if (!submitTask(networkExecutor, new MainActivityTask(this, 3))) adsLoading = false;
    }

    public void refreshAdBanner() {
        // The ad SDK stand-in serves no banner, so nothing is added to contentFrame.
    }

    // ---- orders, accounts and other dialogs ----

    public void showOrderDialog(Position position, OrderRequest.Side side, Button button) {
        AccountConfig config = repository.configStore.loadConfig();
        com.jalrorio.mobile.model.OperationMode mode = repository.currentOperationMode();
        // In modes that need a manual override, a sell first asks to stop auto trading. The
        // confirm listener receives the position and button to continue from there.
        if (side == OrderRequest.Side.SELL && OperationControlPolicy.requiresManualOverrideForSell(mode)) {
            createThemedDialog().setTitle("AI 중지 후 매도")
                    .setMessage(mode.label + " 중에는 수동 매도 전에 자동매매를 멈추고 수동 운용으로 전환합니다.\n" + position.name + " " + numberFormat.format(position.quantity) + "주 보유")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("중지 후 매도", new DialogClickListener(this, button, position, 0))
                    .show();
            return;
        }
        boolean sell = side == OrderRequest.Side.SELL;
        LinearLayout box = createContainer(surfaceColor);
        box.setPadding(dp(18), dp(8), dp(18), dp(8));
        box.addView(createText(position.name + " " + position.ticker + " · 현재가 " + formatWon(position.currentPrice), 14f, primaryTextColor, 0));
        EditText quantity = createInputField("수량", InputType.TYPE_CLASS_NUMBER);
        // A sell starts with the full held quantity; both sides start at the current price.
        if (sell) quantity.setText(String.valueOf(position.quantity));
        EditText price = createInputField("가격", InputType.TYPE_CLASS_NUMBER);
        price.setText(String.valueOf(position.currentPrice));
        Spinner type = createSpinner(new String[]{"지정가", "시장가"});
        type.setOnItemSelectedListener(new SelectionListener(1, price));
        Spinner exchange = createSpinner(app.market.ExchangeRouter.exchangeLabels(config));
        box.addView(createLabeledField(sell ? "매도수량 (보유 " + numberFormat.format(position.quantity) + "주)" : "매수수량", quantity), topMarginParams(10));
        if (sell) {
            Button all = createToolButton("전량", null);
            all.setOnClickListener(new ActionClickListener(7, quantity, new Position[]{position}));
            box.addView(all);
        }
        box.addView(createLabeledRow("주문유형", type), topMarginParams(8));
        box.addView(createLabeledField("주문가격", price), topMarginParams(8));
        box.addView(createLabeledRow("거래소", exchange), topMarginParams(8));
        AlertDialog dialog = createThemedDialog().setTitle(sell ? "매도 주문" : "추가 매수")
                .setView(box).setNegativeButton("취소", null).setPositiveButton(sell ? "매도" : "매수", null).create();
        dialog.setOnShowListener(new OrderDialogShowListener(dialog, button, quantity, price, type, exchange, this, config, side,
                position, sell, new Position[]{position}, new boolean[]{true}));
        dialog.show();
    }

    public void submitOrder(AccountConfig config, OrderRequest request, Button button, Runnable onDone) {
        // Market orders show a label in place of a price.
        String price = request.marketOrder ? "시장가" : formatWon(request.price);
        createThemedDialog().setTitle(request.side == OrderRequest.Side.BUY ? "매수 주문 확인" : "매도 주문 확인")
                .setMessage(TradingService.profileName(config) + "\n" + request.ticker + " · " + numberFormat.format(request.quantity) + "주 · " + price
                        + " · " + request.exchange.label + (config.isReal() ? "\n실전계좌로 주문이 전송됩니다." : ""))
                .setNegativeButton("취소", null)
                .setPositiveButton("주문", new OrderConfirmClickListener(this, button, config, request, onDone))
                .show();
    }

    public void showOrderResultDialog(OrderOutcome outcome) {
        createThemedDialog().setTitle("주문 결과")
                .setMessage(outcome.message + (outcome.brokerOrderNumber == null || outcome.brokerOrderNumber.isEmpty() ? "" : "\n주문번호 " + outcome.brokerOrderNumber)
                        + "\n요청 " + outcome.requestId)
                .setPositiveButton("확인", null)
                .show();
    }

    public void showOrderRestrictionDialog(String message) {
        LinearLayout box = createContainer(surfaceColor);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        box.addView(createText(message, 14f, primaryTextColor, 0));
        AlertDialog dialog = createThemedDialog().setTitle("주문 접수 확인").setView(box).setPositiveButton("확인", null).create();
        // Added after create because the recheck listener needs the dialog instance.
        box.addView(createToolButton("다시 확인", new BrokerClickListener(this, dialog, 0)), createFullWidthParams(12));
        dialog.show();
    }

    public void refreshBalance(Button button) {
        runButtonAction(button, "잔고 조회 중", repository::refreshAccount, new PerformanceClickListener(this, 7), false);
    }

    public boolean showLegacyAppWarning() {
        try {
            // getPackageInfo throws when that package is not installed, which returns false. A
            // true result means the warning dialog is showing.
            getPackageManager().getPackageInfo("com.jalrorio.mobile", 0);
        } catch (Exception notInstalled) {
            return false;
        }
        // The same package name means this is that app itself, so there is nothing to warn about.
        if (getPackageName().equals("com.jalrorio.mobile")) return false;
        createThemedDialog().setTitle("구버전 AVS가 설치되어 있습니다")
                .setMessage("두 앱이 같은 계좌로 동시에 주문하지 않도록 구버전을 삭제한 뒤 자동매매를 시작하세요.")
                .setNegativeButton("닫기", null)
                .setPositiveButton("앱 정보 열기", new ServiceStopDialogListener(this, 7))
                .show();
        return true;
    }

    public void showRealInvestmentWarning(Runnable onAccepted) {
        LinearLayout box = createContainer(surfaceColor);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        box.addView(createText("실전계좌에서는 실제 자금으로 주문이 전송됩니다.", 14f, primaryTextColor, Typeface.BOLD));
        CheckBox a = createCheckBox("투자 손실은 본인에게 귀속됨을 이해합니다.", false);
        CheckBox b = createCheckBox("AVS 점수와 주문계획은 수익을 보장하지 않습니다.", false);
        CheckBox c = createCheckBox("시세 지연·체결 차이·시장 급변 위험을 확인했습니다.", false);
        for (CheckBox box1 : new CheckBox[]{a, b, c}) box.addView(box1, topMarginParams(8));
        AlertDialog dialog = createThemedDialog().setTitle("실전투자 위험 고지").setView(box)
                .setNegativeButton("취소", null).setNeutralButton("API 안내", null).setPositiveButton("동의", null).create();
        // All three checkboxes and the accept callback go to the show listener, which handles the
        // buttons once they exist.
        dialog.setOnShowListener(new RealInvestmentWarningShowListener(dialog, a, b, c, this, onAccepted));
        dialog.show();
    }

    public void showAccountConfig(AccountConfig config, long initialVirtualCash, View button) {
        // Virtual accounts skip the disclosure and run BootstrapTask with the initial cash. Broker
        // accounts must first have the acknowledgement stored as "accepted".
        if (config.isVirtual()) {
            runButtonAction(asButton(button), "가상투자 준비 중", new app.bootstrap.BootstrapTask(initialVirtualCash, this, config),
                    new LoginCallback(this, config, 1), false);
        } else if (!"accepted".equals(repository.database.getAppState("broker_data_disclosure_ack_v1"))) {
            createThemedDialog().setTitle("증권사 데이터 이용 안내")
                    .setMessage(config.broker.label + " Open API로 잔고·체결·시세를 조회하고, 주문은 사용자가 켠 기능으로만 전송합니다. App Key와 Secret은 이 기기에만 암호화해 저장합니다.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("동의 후 연결", new BrokerDisclosureAckListener(this, config, initialVirtualCash, button))
                    .show();
        } else {
            connectBroker(config, initialVirtualCash, button);
        }
    }

    public void connectBroker(AccountConfig config, long initialVirtualCash, View button) {
        // Callback kind 0 does the connection work on dataExecutor; kind 1 handles the result.
        runButtonAction(asButton(button), "연결 확인 중", new LoginCallback(this, config, 0), new LoginCallback(this, config, 1), false);
    }

    public void showBrokerGuide(AccountConfig.Broker broker) {
        LinearLayout box = createContainer(surfaceColor);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        AccountConfig.Broker[] brokers = AccountConfig.Broker.values();
        String[] labels = new String[brokers.length];
        for (int i = 0; i < brokers.length; i++) labels[i] = brokers[i].label;
        Spinner spinner = createSpinner(labels);
        spinner.setSelection(broker.ordinal(), false);
        LinearLayout guide = createColumn(0);
        box.addView(spinner);
        box.addView(guide, topMarginParams(10));
        // Renders the guide for the selected broker now, and again on each spinner change.
        ActionRunnable render = new ActionRunnable(2, this, spinner, guide);
        render.run();
        spinner.setOnItemSelectedListener(new SpinnerRunListener(render));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        createThemedDialog().setTitle("증권사 API 연결 안내").setView(scroll).setPositiveButton("닫기", null).show();
    }

    public void showCandidateQueue(int page) {
        org.json.JSONArray queue;
        try {
            queue = new org.json.JSONArray(repository.database.getAppState("candidate_recovery_queue"));
        } catch (Exception e) {
            // Missing or malformed stored JSON is treated as an empty queue.
            queue = new org.json.JSONArray();
        }
        // 20 items per page, at least one page. For example, 45 items give 3 pages; a request for
        // page 5 is clamped to the last page (index 2) and shows items 40 to 44.
        int pages = Math.max(1, (queue.length() + 19) / 20);
        int current = Math.max(0, Math.min(page, pages - 1));
        StringBuilder text = new StringBuilder();
        for (int i = current * 20; i < Math.min(queue.length(), current * 20 + 20); i++) {
            org.json.JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            text.append(item.optString("name")).append(' ').append(item.optString("ticker")).append('\n')
                    .append("  ").append(item.optString("reason")).append('\n');
        }
        AlertDialog.Builder dialog = createThemedDialog().setTitle("자료 수집 대기 " + queue.length() + "종목 · " + (current + 1) + "/" + pages)
                .setMessage(text.length() == 0 ? "수집 대기 종목이 없습니다." : text.toString().trim())
                .setPositiveButton("닫기", null);
        // Previous and next buttons are added only when such a page exists.
        if (current > 0) dialog.setNegativeButton("이전", new QuantityStepperListener(this, current, 0));
        if (current < pages - 1) dialog.setNeutralButton("다음", new QuantityStepperListener(this, current, 1));
        dialog.show();
    }

    // ---- onboarding ----

    public static final String[] ONBOARDING = {
            "AVS는 코스피·코스닥 종목을 전략별로 분석해 추천종목과 주문계획을 만듭니다.",
            "추천 탭에서 추천종목분석을 실행하고, ☆로 관심종목을 모아 보세요.",
            "계좌를 연결하거나 가상투자로 시작하면 보유·주문·성과 탭이 채워집니다.",
            "자동매매는 직접 켤 때만 동작하며, 실전계좌는 위험 고지 동의 후에만 사용할 수 있습니다."};
    /**
     * Index into ONBOARDING of the message currently shown.
     */
    public int onboardingStep;

    public void showOnboarding(boolean firstRun) {
        onboardingStep = 0;
        AlertDialog dialog = createThemedDialog().setTitle("AVS 시작하기").setMessage(ONBOARDING[0])
                .setNegativeButton("건너뛰기", new ServiceStopDialogListener(this, 5))
                .setPositiveButton("다음", null).create();
        // Cancelling on first run and on a later replay goes to different listeners.
        dialog.setOnCancelListener(firstRun ? new DialogCancelListener(this) : new CancelRefreshListener(this, true));
        // Replacing the button's click listener after show stops the default dismiss, so the
        // dialog stays open while proceedOnboarding changes its message.
        dialog.setOnShowListener(d -> dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(10, this, dialog)));
        dialog.show();
    }

    public void proceedOnboarding(Dialog dialog, View view) {
        // A null dialog replays the tour from the start, as a replay rather than a first run.
        if (dialog == null) {
            showOnboarding(false);
            return;
        }
        onboardingStep++;
        // Advances in place until the last message has been shown; the next tap closes the tour.
        if (onboardingStep < ONBOARDING.length) {
            ((AlertDialog) dialog).setMessage(ONBOARDING[onboardingStep]);
            return;
        }
        dialog.dismiss();
        // Marks the tour complete before offering account setup, so cancelling the next dialog
        // does not bring the tour back.
        completeTutorial();
        AlertDialog next = createThemedDialog().setTitle("계좌를 연결할까요?")
                .setMessage("가상투자는 증권사 계좌 없이 바로 시작할 수 있습니다.")
                .setNeutralButton("개인정보처리방침", new ServiceStopDialogListener(this, 1))
                .setNegativeButton("나중에", null)
                .setPositiveButton("계좌 설정", new ServiceStopDialogListener(this, 2)).create();
        next.setOnCancelListener(new CancelRefreshListener(this, true));
        next.show();
    }

    public void continueSetup() {
        // Tab 5 is the broker account form.
        selectTab(5);
    }

    public void completeTutorial() {
        getSharedPreferences("avs_mobile_onboarding", 0).edit().putBoolean("completed_tutorial_v2", true).apply();
        mainHandler.post(new MainActivityTask(this, 15));
    }

    /** The first-run tour was cancelled: it shows again on the next start. */
    public void cancelPending() {
        onboardingStep = 0;
        refresh();
    }

    public void refresh() {
        if (destroyed) return;
        // Home is rebuilt directly; other pages go through selectTab, which also resets scrolling
        // and the query.
        if (currentTab == 0) buildHomeView();
        else selectTab(currentTab);
    }

    public void showPrivacyPolicy() {
        PrivacyNotice notice;
        // Any read or parse failure shows a toast and opens no dialog.
        try (InputStream in = getAssets().open(PrivacyNotice.ASSET)) {
            notice = new PrivacyNotice(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            showToast("개인정보처리방침을 불러오지 못했습니다. " + errorMessage(e));
            return;
        }
        LinearLayout box = createContainer(surfaceColor);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        box.addView(createText(notice.appName + " · 시행일 " + notice.effectiveDate, 13f, mutedColor, 0));
        for (PrivacyNotice.Section section : notice.sections) {
            box.addView(createText(section.title, 15f, primaryTextColor, Typeface.BOLD), topMarginParams(14));
            box.addView(createText(section.body, 13f, secondaryTextColor, 0), topMarginParams(4));
        }
        box.addView(createToolButton("웹에서 보기", new PrivacyLinkClickListener(this, notice, 0)), createFullWidthParams(14));
        box.addView(createToolButton("문의 " + notice.contactEmail, new PrivacyLinkClickListener(this, notice, 1)), createFullWidthParams(6));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        createThemedDialog().setTitle("개인정보처리방침").setView(scroll).setPositiveButton("닫기", null).show();
    }

    // ---- background actions ----

    public void runButtonAction(Button button, CharSequence busyText, ThrowingSupplier work, ValueCallback onDone, boolean keepDisabled) {
        // The default error handler is ResultConsumer kind 1.
        runButtonAction(button, busyText, work, onDone, keepDisabled, new ResultConsumer(this, 1));
    }

    public void runButtonAction(Button button, CharSequence busyText, ThrowingSupplier work, ValueCallback onDone, boolean keepDisabled, Consumer onError) {
        CharSequence text = null;
        CharSequence description = null;
        // Original text and description are saved so the worker can restore them. The button is
        // disabled for the duration, which blocks repeated taps.
        if (button != null) {
            text = button.getText();
            description = button.getContentDescription();
            button.setText(busyText);
            button.setContentDescription(busyText);
            button.setEnabled(false);
        }
        if (!submitTask(dataExecutor, new ViewRefreshTask(this, work, onDone, onError, button, text, description, 0))) {
            // If the executor rejects the task, the button is restored at once; otherwise it would
            // stay disabled showing the busy text.
            applyButtonLabels(this, button, text, description);
        }
    }

    /**
     * These four methods forward to runButtonAction unchanged.
     */
    public void runButtonTask(Button b, CharSequence t, ThrowingSupplier w, ValueCallback d, boolean k) { runButtonAction(b, t, w, d, k); }

    public void runWithProgress(Button b, CharSequence t, ThrowingSupplier w, ValueCallback d, boolean k) { runButtonAction(b, t, w, d, k); }

    public void runInBackground(Button b, CharSequence t, ThrowingSupplier w, ValueCallback d, boolean k) { runButtonAction(b, t, w, d, k); }

    public void runAsyncAction(Button b, CharSequence t, ThrowingSupplier w, ValueCallback d, boolean k, Consumer e) { runButtonAction(b, t, w, d, k, e); }

    public static void applyButtonLabels(MainActivity activity, Button button, CharSequence text, CharSequence description) {
        if (button == null) return;
        button.setText(text);
        button.setContentDescription(description);
        // Always re-enables the button.
        button.setEnabled(true);
    }

    public void animateContainer(LinearLayout container, boolean forward, Runnable change) {
        // Forward slides 24dp to the left, back to the right. Fade and slide take 120 ms, then
        // SlideInAnimation applies change and brings the container back from the same offset.
        float offset = (forward ? -1 : 1) * dp(24);
        container.animate().alpha(0f).translationX(offset).setDuration(120L)
                .withEndAction(new SlideInAnimation(change, container, offset)).start();
    }

    // ---- static helpers ----

    public static Button asButton(View view) {
        // Null for any view that is not a Button, which runButtonAction accepts and treats as no
        // button.
        return view instanceof Button ? (Button) view : null;
    }

    public static Button findButton(View view) { return asButton(view); }

    public static Button findButtonFor(View view) { return asButton(view); }

    public static Button sourceOf(View view) { return asButton(view); }

    public static int blendColor(float t, int from, int to) {
        // t is clamped to 0..1 and each channel rounded; for example, halfway between black and
        // white gives 128 in each channel.
        float u = Math.max(0f, Math.min(1f, t));
        return Color.argb(Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * u),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * u),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * u),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * u));
    }

    public static boolean isSameAccount(AccountConfig a, AccountConfig b) {
        // Either side null gives false; otherwise the two account keys are compared.
        return a != null && b != null && TradingService.accountKey(a).equals(TradingService.accountKey(b));
    }

    public static boolean canConnect(AccountConfig account, AccountConfig current) {
        // Virtual accounts never qualify, even when they match current.
        return !account.isVirtual() && isSameAccount(account, current);
    }

    public static boolean isActiveConfig(AccountConfig account, AccountConfig active) {
        return isSameAccount(account, active);
    }

    public static LinearLayout.LayoutParams createLineParams(int heightPx) {
        return new LinearLayout.LayoutParams(-1, heightPx);
    }

    public static String errorMessage(Throwable error) {
        String message = error.getMessage();
        // Null or blank messages fall back to the exception's simple class name.
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message.trim();
    }

    public static String describeError(Throwable error) { return errorMessage(error); }

    public static String describeOrderType(OrderPlanItem item) {
        String type = com.jalrorio.mobile.model.PlanExecutionPolicy.usesMarketOrder(item, com.jalrorio.mobile.model.PlanExecutionPolicy.isBuy(item)) ? "시장가" : "지정가";
        // The stage prefix is added only when present.
        return item.orderStage == null || item.orderStage.isEmpty() ? type : item.orderStage + " " + type;
    }

    public static String planItemTitle(OrderPlanItem item) {
        return item.orderStage == null || item.orderStage.isEmpty() ? item.action : item.orderStage + " · " + item.action;
    }

    public static String sellPriceLabel(OrderPlanItem item) {
        // Non-exit sells use the plain sell label; exits use the stop-loss label only for the
        // stop-loss stage, otherwise the take-profit label.
        if (!com.jalrorio.mobile.model.PlanExecutionPolicy.isExit(item)) return "매도가";
        return "손절".equals(item.orderStage) ? "손절가" : "익절가";
    }

    public static String sideLabel(OrderPlanItem item) {
        return com.jalrorio.mobile.model.PlanExecutionPolicy.isBuy(item) ? "매수가" : sellPriceLabel(item);
    }

    public static String formatTimestamp(String pattern, long millis) {
        // A new formatter per call, pinned to Seoul time, so results do not depend on the device
        // zone and no instance is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.KOREA);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date(millis));
    }

    public static void highlightButton(Button[] buttons, int index) {
        for (int i = 0; i < buttons.length; i++) buttons[i].setSelected(i == index);
    }

    /** Amount typed by the user: separators, "원" and spaces are dropped; anything else throws. */
    public static long parseAmount(String text) {
        // For example "1,000 원" gives 1000, while "12.5" or "-" still throw NumberFormatException.
        String digits = text == null ? "" : text.replace(",", "").replace("원", "").replace(" ", "").trim();
        if (digits.isEmpty()) throw new NumberFormatException("금액을 입력하세요.");
        return Long.parseLong(digits);
    }

    /** Lenient: null, blank or unparsable text gives 0. */
    public static long parseLong(String text) {
        try {
            return text == null || text.trim().isEmpty() ? 0L : Long.parseLong(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** A stored "..._at" value: epoch millis, or an ISO date-time read in Seoul time; 0 when absent. */
    public static long parseTimestampMillis(String text) {
        if (text == null || text.trim().isEmpty()) return 0L;
        // Positive numeric text is taken as epoch millis. "0" or negative numbers fall through to
        // date-time parsing, fail it and give 0.
        long millis = parseLong(text);
        if (millis > 0) return millis;
        try {
            return java.time.LocalDateTime.parse(text.trim()).atZone(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static int readInt(EditText field) {
        // Unlike parseLong, blank or malformed input throws NumberFormatException, so callers must
        // catch it.
        return Integer.parseInt(field.getText().toString().replace(",", "").trim());
    }

    public static double readDouble(EditText field) {
        return Double.parseDouble(field.getText().toString().replace(",", "").trim());
    }

    // ---- view factories ----

    public int dp(int value) {
        // Rounded pixels; for example, 16dp at density 2.75 gives 44.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    public TextView createText(CharSequence text, float sp, int color, int style) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif", style));
        // 1.08 is a line-height multiplier with no extra spacing.
        view.setLineSpacing(0f, 1.08f);
        return view;
    }

    public TextView makeLabel(String text, float sp, int color, int style) { return createText(text, sp, color, style); }

    public LinearLayout createColumn(int background) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 0 means no background, so a fully transparent colour value cannot be set through this
        // parameter.
        if (background != 0) layout.setBackgroundColor(background);
        return layout;
    }

    public LinearLayout createColoredColumn(int background) { return createColumn(background); }

    public LinearLayout createVerticalContainer(int background) { return createColumn(background); }

    public LinearLayout createContainer(int background) { return createColumn(background); }

    public LinearLayout createRow(int background) {
        LinearLayout layout = createColumn(background);
        // Starts as a vertical column and is then switched to horizontal, so both share one setup.
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public LinearLayout createColoredRow(int background) { return createRow(background); }

    public LinearLayout createCard() {
        LinearLayout card = createColumn(0);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        // 14dp corner radius with a 1dp stroke in borderColor2.
        card.setBackground(createBorderedBackground(cardColor, borderColor2, 14));
        return card;
    }

    public LinearLayout.LayoutParams createFullWidthParams(int topDp) {
        // -1 is MATCH_PARENT width and -2 WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        return params;
    }

    public LinearLayout.LayoutParams topMarginParams(int topDp) { return createFullWidthParams(topDp); }

    public LinearLayout.LayoutParams marginParams(int topDp) { return createFullWidthParams(topDp); }

    public LinearLayout.LayoutParams layoutWithTopMargin(int heightPx, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, heightPx);
        params.topMargin = dp(topDp);
        return params;
    }

    public Button createToolButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13f);
        // State lists match the first entry that fits: a disabled button is muted even when
        // selected; selected is accent; otherwise primary text.
        button.setTextColor(new android.content.res.ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_selected}, {}},
                new int[]{mutedColor, accentColor, primaryTextColor}));
        button.setBackground(createBorderedBackground(surfaceColor, borderColor, 10));
        button.setMinHeight(dp(40));
        button.setMinimumHeight(dp(40));
        if (listener != null) button.setOnClickListener(listener);
        return button;
    }

    public Button createActionButton(String text, int color, View.OnClickListener listener) {
        Button button = createToolButton(text, listener);
        // A fixed white replaces the state list, so action buttons keep white text when disabled;
        // createCommandButton fades them with alpha instead.
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(createRoundedBackground(10, color));
        return button;
    }

    public Button createCommandButton(String text, int color, View.OnClickListener listener, boolean enabled) {
        Button button = createActionButton(text, color, listener);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.45f);
        return button;
    }

    public TextView createBadge(String text, int color) {
        TextView badge = createText(text, 11f, color, Typeface.BOLD);
        badge.setPadding(dp(8), dp(3), dp(8), dp(3));
        // The fill is 88% of the way from the badge colour to the surface colour, a light tint
        // bordered by the full colour.
        badge.setBackground(createBorderedBackground(blendColor(0.88f, color, surfaceColor), color, 10));
        return badge;
    }

    public View createBucketBadge(String bucket, int color) { return createBadge(bucket, color); }

    public View createStatusBadge(String status, int color) { return createBadge(status, color); }

    public View createEmptyText(String text) {
        TextView view = createText(text, 13f, mutedColor, 0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(18), 0, dp(18));
        return view;
    }

    public View createDivider() {
        View line = new View(this);
        line.setBackgroundColor(dividerColor);
        return line;
    }

    public View buildSectionTitle(String title) {
        TextView view = createText(title, 16f, primaryTextColor, Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }

    public View createDataRow(String label, int color, String value) {
        LinearLayout row = createRow(0);
        row.addView(createText(label, 13f, mutedColor, 0), new LinearLayout.LayoutParams(0, -2, 1));
        TextView right = createText(value, 13f, color, Typeface.BOLD);
        right.setGravity(Gravity.END);
        row.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    public View buildInfoRow(String title, int color, String body) {
        LinearLayout box = createColumn(0);
        box.addView(createText(title, 14f, color, Typeface.BOLD));
        box.addView(createText(body, 13f, secondaryTextColor, 0), topMarginParams(4));
        return box;
    }

    public View buildStatusCard(String title, int color, String detail) {
        LinearLayout card = createColumn(0);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(createBorderedBackground(blendColor(0.9f, color, surfaceColor), color, 12));
        card.addView(createText(title, 15f, color, Typeface.BOLD));
        if (!detail.isEmpty()) card.addView(createText(detail, 13f, primaryTextColor, 0), topMarginParams(4));
        return card;
    }

    public View makeNote(String note) {
        return createText(note, 12f, mutedColor, 0);
    }

    public View buildRatioBar(double score, int color) {
        LinearLayout track = createRow(0);
        track.setBackground(createRoundedBackground(3, borderColor2));
        View fill = new View(this);
        fill.setBackground(createRoundedBackground(3, color));
        // Scores are clamped to 0..100 and split as weights; for example, 72.4 gives weight 72.4
        // to the fill and 27.6 to the empty part.
        float ratio = (float) Math.max(0, Math.min(100, score));
        track.addView(fill, new LinearLayout.LayoutParams(0, dp(6), ratio));
        track.addView(new View(this), new LinearLayout.LayoutParams(0, dp(6), 100 - ratio));
        return track;
    }

    public String buildHighLowText(long high, long low, boolean compact) {
        // Both values 0 or less show dashes; otherwise both are printed, even if only one is
        // positive.
        if (high <= 0 && low <= 0) return compact ? "고/저 -" : "고가 - · 저가 -";
        return compact ? "고 " + numberFormat.format(high) + " / 저 " + numberFormat.format(low)
                : "고가 " + formatWon(high) + " · 저가 " + formatWon(low);
    }

    public View createExpandableRow(String title, String sub, String value, String value2, int color, int color2, String key, LinearLayout details) {
        LinearLayout section = createColumn(0);
        LinearLayout header = createRow(0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = createColumn(0);
        left.addView(createText(title, 14f, primaryTextColor, Typeface.BOLD));
        left.addView(createText(sub, 12f, mutedColor, 0));
        header.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout right = createColumn(0);
        right.setGravity(Gravity.END);
        right.addView(createText(value, 14f, color, Typeface.BOLD));
        right.addView(createText(value2, 12f, color2, 0));
        header.addView(right);
        styleExpandableHeader(header);
        IconView icon = createExpandIcon();
        header.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout detail = createColumn(0);
        detail.setPadding(dp(10), dp(6), dp(10), dp(10));
        detail.setVisibility(View.GONE);
        // The prebuilt details layout is returned as the section content each time it is
        // requested.
        bindExpandableSection(header, detail, icon, key, title, () -> details);
        section.addView(header);
        section.addView(detail);
        return section;
    }

    public IconView createExpandIcon() {
        return new IconView(this, 8, mutedColor);
    }

    public void styleExpandableHeader(LinearLayout header) {
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(10), dp(4), dp(10));
        header.setClickable(true);
        header.setFocusable(true);
    }

    public void bindExpandableSection(LinearLayout header, LinearLayout detail, IconView icon, String key, String title, java.util.function.Supplier content) {
        VisibilityConsumer toggle = new VisibilityConsumer(content, detail, icon, header, title);
        header.setOnClickListener(new ViewActionClickListener(this, detail, key, toggle));
        // The stored state is applied immediately; a key never toggled is collapsed.
        toggle.accept(Boolean.TRUE.equals(sectionExpanded.get(key)));
    }

    public CheckBox createCheckBox(String text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setTextColor(primaryTextColor);
        box.setChecked(checked);
        return box;
    }

    public Switch createReminderSwitch(String text, boolean checked, Runnable onToggle) {
        Switch view = new Switch(this);
        view.setText(text);
        view.setTextColor(primaryTextColor);
        view.setChecked(checked);
        // Without a runnable, no change listener is attached.
        if (onToggle != null) view.setOnCheckedChangeListener((button, isChecked) -> onToggle.run());
        return view;
    }

    public Spinner createSpinner(String[] items) {
        Spinner spinner = new Spinner(this);
        // The adapter receives the activity twice, as context and as the source of its colours and
        // factories.
        spinner.setAdapter(new StyledSpinnerAdapter(this, this, items));
        return spinner;
    }

    public EditText createSearchField() {
        EditText field = createInputField("종목명 또는 코드", InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        return field;
    }

    public EditText createInputField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(primaryTextColor);
        field.setHintTextColor(mutedColor);
        field.setTextSize(14f);
        return field;
    }

    public View createLabeledRow(String label, View input) {
        LinearLayout row = createRow(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(createText(label, 13f, secondaryTextColor, 0), new LinearLayout.LayoutParams(dp(96), -2));
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    public View createLabeledField(String label, EditText field) {
        LinearLayout box = createColumn(0);
        box.addView(createText(label, 12f, secondaryTextColor, 0));
        box.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    public View createSettingRow(String label, Button button, Switch toggle) {
        LinearLayout row = createRow(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(createText(label, 14f, primaryTextColor, 0), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(button);
        row.addView(toggle);
        return row;
    }

    public Drawable createRoundedBackground(int radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public Drawable createBorderedBackground(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public Drawable createDialogBackground(int fill, int stroke, int radiusDp) { return createBorderedBackground(fill, stroke, radiusDp); }

    public AlertDialog.Builder createThemedDialog() {
        return new ActivityDialogBuilder(this, this, darkMode ? R.style.Theme_AVSMobile_Dialog_Dark : R.style.Theme_AVSMobile_Dialog_Light);
    }

    public AlertDialog.Builder createDialogBuilder() { return createThemedDialog(); }

    public AlertDialog.Builder dialogBuilder() { return createThemedDialog(); }

    public View createDialogTitle(CharSequence title) {
        TextView view = createText(title, 18f, primaryTextColor, Typeface.BOLD);
        view.setPadding(dp(20), dp(18), dp(20), dp(6));
        return view;
    }

    public void styleDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(createDialogBackground(surfaceColor, borderColor2, 18));
        for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // A missing button is skipped. Positive is accent; negative and neutral are muted.
            if (button != null) button.setTextColor(which == Dialog.BUTTON_POSITIVE ? accentColor : mutedColor);
        }
    }

    public int profitOrLossColor(long value) {
        // Zero uses the normal text colour, not a market colour.
        return value > 0 ? upColor : value < 0 ? downColor : primaryTextColor;
    }

    public int colorForStatus(String bucket) {
        if ("단기".equals(bucket)) return upColor;
        if ("중기".equals(bucket)) return accentColor;
        if ("장기".equals(bucket)) return accentColor2;
        // Any other bucket, including the fifth strategy and null, gets the warning colour.
        return warningColor;
    }

    public String formatWon(long value) {
        return numberFormat.format(value) + "원";
    }

    public String formatAmount(long value) { return formatWon(value); }

    public String formatMoney(long value) { return formatWon(value); }

    public String formatSignedWon(long value) {
        return (value > 0 ? "+" : "") + formatWon(value);
    }

    /** 억/만 units, e.g. 123,450,000 gives "1억 2,345만"; callers showing won add 원. */
    public String formatKoreanAmount(long value) {
        // Remainders below 10,000 are dropped when a larger unit exists: 100,005,000 gives "1억"
        // and -25,000 gives "-2만". Values under 10,000 print whole, for example 9,500.
        long abs = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        long eok = abs / 100_000_000L;
        long man = abs % 100_000_000L / 10_000L;
        if (eok == 0 && man == 0) return sign + numberFormat.format(abs);
        return sign + (eok > 0 ? numberFormat.format(eok) + "억" : "") + (eok > 0 && man > 0 ? " " : "") + (man > 0 ? numberFormat.format(man) + "만" : "");
    }

    public String formatLabeledPrice(String label, long price) {
        // A price of 0 or less shows a dash.
        return label + " " + (price > 0 ? formatWon(price) : "-");
    }

    public void showToast(String message) {
        // Suppressed after onDestroy, so late callbacks from background tasks show nothing.
        if (!destroyed) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) { showToast(message); }
}
