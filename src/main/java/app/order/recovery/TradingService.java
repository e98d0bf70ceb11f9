/*
 * Ties the trade database, the broker router, public market data and stored settings together for
 * account handling, candidate scans, planning, orders and the automatic cycle. Most settings and
 * status values are strings in app_state, read through getAppState and written through putState.
 * Many mutators end with notifyChanged, which only bumps updateCounter. sessionGeneration moves on
 * whenever the account, automatic trading state or session resets, and runCycle hands the current
 * value to its SessionGuard. Orders go from decide (plan items) through executePlan and
 * submitOrder into the order audit, and syncOpenOrders settles unconfirmed audits against the
 * broker's day orders.
 */
package app.order.recovery;

import com.google.android.gms.internal.ads.PlannerDependencies;
import com.google.android.gms.internal.ads.SecureStore;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.AutoTradeCycleResult;
import com.jalrorio.mobile.model.AutoTradeRecoveryPolicy;
import com.jalrorio.mobile.model.AutoTradeSafetyPolicy;
import com.jalrorio.mobile.model.BreakingNewsItem;
import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.CandidateInsight;
import com.jalrorio.mobile.model.ChartInterval;
import com.jalrorio.mobile.model.ExecutionHistory;
import com.jalrorio.mobile.model.HorizonTradingPolicy;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.MarketQuoteBasisPolicy;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NightFuturesContract;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.OpeningPlanPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OperationResult;
import com.jalrorio.mobile.model.OperationSettings;
import com.jalrorio.mobile.model.OrderOutcome;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.OrderRequest;
import com.jalrorio.mobile.model.PerformanceReport;
import com.jalrorio.mobile.model.PlanExecutionPolicy;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PositionHorizon;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RealtimeQuote;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.ScheduleSettings;
import com.jalrorio.mobile.model.StockNameCatalog;
import com.jalrorio.mobile.model.TradeExitReason;
import com.jalrorio.mobile.model.VirtualAccount;

import android.database.Cursor;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alarm.ScheduleGuard;
import app.market.BrokerErrorException;
import app.market.BrokerRouter;
import app.market.MarketDataService;
import app.market.MarketSnapshotService;
import app.market.NewsFeed;
import app.market.NightQuoteFetcher;
import app.portfolio.SetMembershipKey;
import app.profile.MultiCallbackAdapter;
import app.scoring.PortfolioPlanner;
import app.scoring.ScreenerEngine;
import app.scoring.StockRecord;
import app.scoring.TechnicalSnapshot;
import app.trading.rebalance.RebalanceStore;
import app.util.OrderPlanHelper;
import app.util3.AppHelpers;
import planning.EventDataBuilder;

/**
 * The app's one service object: account, market data, screening, planning, orders and the
 * automatic trading state, over the trade database and the broker router.
 */
public final class TradingService {
    /**
     * Every date, day start and trading-day check in this class uses this zone, not the device
     * zone.
     */
    public static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    public final SecureStore secureStore;
    public final TradeStateDatabase database;
    public final BrokerRouter broker;
    public final SectorCatalog sectorCatalog;
    public final MarketDataService marketData;
    public final MarketSnapshotService publicMarket = new MarketSnapshotService();
    public final AccountConfigStore configStore;
    public final Object lock = new Object();
    public final Object quoteLock = new Object();
    /**
     * Bumped on account save, connection, automatic trading toggle, clearSession and shutdown.
     */
    public final AtomicLong sessionGeneration = new AtomicLong();
    /**
     * Moved only by notifyChanged; no listener is called.
     */
    public final AtomicLong updateCounter = new AtomicLong();
    /** Virtual order numbers rise, so fills of one second keep their order as execution keys. */
    public final AtomicLong virtualOrderSeq = new AtomicLong(System.currentTimeMillis());
    /**
     * runAutoPreparation runs each AutoPreparationTask through this gate with its guard.
     */
    public final MultiCallbackAdapter preparationGate = new MultiCallbackAdapter(14);
    public final DataSource dataSource = new DataSource();
    /**
     * Latest quote per ticker, merged by onRealtimeQuote. prepareConnection and clearSession empty
     * it, and triggerReached reads it before falling back to the holding price.
     */
    public final ConcurrentHashMap<String, RealtimeQuote> quotes = new ConcurrentHashMap<>();
    /**
     * sectorResolver goes to the full portfolio planner. bucketResolver picks the dominant label
     * for horizon policies and goes to both planners.
     */
    public final LabelResolver sectorResolver = new LabelResolver(this, new HashMap<>());
    public final LabelResolver bucketResolver = new LabelResolver(this, new HashMap<>());
    public final ScanSnapshot candidateSnapshot = new ScanSnapshot();
    /**
     * Null until refreshAccount or a virtual fill sets it. It is reset to null on account changes,
     * so loadSnapshot falls back.
     */
    public volatile AccountSnapshot snapshot;
    public volatile AccountConfig activeAccount;
    public volatile MarketSnapshot market;
    public volatile ArrayList<BreakingNewsItem> news = new ArrayList<>();
    /**
     * In-process loop flag; the stored auto_trade_enabled flag can outlive it.
     */
    public volatile boolean running;
    public volatile boolean refreshing;
    public volatile boolean syncing;
    public volatile long cycleStartedAt;
    /**
     * Streaming flags are set once a subscription call returns, and shutdown and prepareConnection
     * reset them so the next poll subscribes again.
     */
    public volatile boolean quoteStreaming;
    public volatile HashSet<String> streamedTickers = new HashSet<>();
    public volatile boolean indexStreaming;

    /**
     * configStore must exist before loadConfig, so activeAccount starts from the stored config.
     */
    public TradingService(SecureStore secureStore, TradeStateDatabase database, BrokerRouter broker, SectorCatalog sectorCatalog, MarketDataService marketData) {
        this.secureStore = secureStore;
        this.database = database;
        this.broker = broker;
        this.sectorCatalog = sectorCatalog;
        this.marketData = marketData;
        this.configStore = new AccountConfigStore(secureStore);
        this.activeAccount = configStore.loadConfig();
    }

    /** Technical snapshots per ticker (7-day factor cache) and price series for the planner. */
    public final class DataSource {
        public final ConcurrentHashMap<String, TechnicalSnapshot> snapshots = new ConcurrentHashMap<>();

        /**
         * Memory first, then the database. A null from the database is not cached, so tickers with
         * no stored factor hit the database on every call.
         */
        public TechnicalSnapshot technicalSnapshot(String ticker) {
            TechnicalSnapshot cached = snapshots.get(ticker);
            if (cached != null) return cached;
            TechnicalSnapshot stored = database.loadCandidateFactor(ticker);
            if (stored != null) snapshots.put(ticker, stored);
            return stored;
        }

        /**
         * period must be a ChartInterval constant name. Any failure, including an unknown name, is
         * logged and returns an empty list.
         */
        public Object loadSeries(String market, String ticker, String period) {
            try {
                ChartInterval interval = ChartInterval.valueOf(period);
                AccountConfig config = activeConfig();
                // A virtual account reads the public chart through loadCandles; a real one asks
                // its broker for 260 candles.
                return config.isVirtual() ? loadCandles(ticker, interval) : broker.fetchCandles(config, ticker, 260, interval);
            } catch (Exception e) {
                logError(e);
                return Collections.emptyList();
            }
        }
    }

    /** The last candidate scan: its start time and results. */
    public static final class ScanSnapshot {
        public volatile long updatedAt;
        public volatile ArrayList<ScanResult> results = new ArrayList<>();
    }

    // ── Ledger keys and account configuration ───────────────────────────

    /** The ledger key of an account: broker, mode and account, e.g. KIS_PAPER_5012345601. */
    public static String accountKey(AccountConfig config) {
        // Broker and mode always form the prefix. An empty account number leaves the key at that
        // prefix, so every such config of one broker and mode shares one ledger.
        String key = config.broker.name() + "_" + config.mode.name();
        return config.accountNumber.isEmpty() ? key : key + "_" + config.accountNumber + config.productCode;
    }

    public String accountKey() {
        return accountKey(activeConfig());
    }

    public static String profileName(AccountConfig config) {
        // The masked account is appended only when an account number is set.
        return config.broker.label + " " + config.modeLabel() + (config.accountNumber.isEmpty() ? "" : " " + config.maskedAccount());
    }

    public AccountConfig activeConfig() {
        return activeAccount;
    }

    public void saveAccountConfig(AccountConfig config) {
        // activeAccount is reloaded from the store rather than taken from the argument, and the
        // snapshot is dropped so the next read refetches.
        configStore.saveConfig(config);
        activeAccount = configStore.loadConfig();
        snapshot = null;
        sessionGeneration.incrementAndGet();
        notifyChanged();
    }

    public ArrayList<AccountConfig> getAccounts() {
        // One stored config per broker; invalid and virtual configs are left out.
        ArrayList<AccountConfig> accounts = new ArrayList<>();
        for (AccountConfig.Broker b : AccountConfig.Broker.values()) {
            AccountConfig config = configStore.loadConfigFor(b);
            if (config.isValid() && !config.isVirtual()) accounts.add(config);
        }
        return accounts;
    }

    /** Identity of the account, mode and horizon a preparation runs for. */
    public String contextKey() {
        // With mode AI and horizon MID it reads "<ledger>|AI|MID". Any change of account, mode or
        // horizon gives a new key, so isAutoTradePrepared stops matching.
        return accountKey() + "|" + currentOperationMode().name() + "|" + getTradingHorizon().name();
    }

    public static String describeError(Exception e) {
        // A BrokerErrorException message is returned as it is. Other exceptions with a null or
        // empty message fall back to the simple class name, e.g. "IOException".
        if (e instanceof BrokerErrorException) return e.getMessage();
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    public static boolean isExpirySuspected(AccountConfig config, String detail) {
        String text = detail == null ? "" : detail;
        // Only non-real accounts can be suspected; null detail is treated as empty and matched by
        // plain substrings.
        return !config.isReal() && (text.contains("만료") || text.contains("expired") || text.contains("EGW00123") || text.contains("유효하지"));
    }

    public static String connectionAction(AccountConfig config, String detail) {
        // Checks run in order: expiry first, then authorization markers, then network advice. An
        // expiry-suspected detail that also contains 401 still gets the expiry text.
        if (isExpirySuspected(config, detail)) return config.broker.label + " 모의투자 신청 기간과 API 이용기간을 확인한 뒤 다시 연결하세요.";
        if (detail != null && (detail.contains("401") || detail.contains("403") || detail.contains("appkey") || detail.contains("인증"))) return "앱키·시크릿과 계좌번호를 다시 확인하세요.";
        return "네트워크 상태를 확인하고 잠시 후 다시 연결하세요.";
    }

    /** "" when the account may send this order now, else why not (exchange and session). */
    public static String orderRestrictionError(AccountConfig config, OrderRequest request) {
        return app.market.ExchangeRouter.orderBlockReason(config, request.exchange, KoreaMarketSession.current());
    }

    // ── app_state, events and notices ───────────────────────────────────

    public void putState(String key, String value) {
        // null is stored as an empty string, which getLong and isFresh treat as absent.
        database.putState(key, value == null ? "" : value);
    }

    public long getLong(String key, long fallback) {
        try {
            // Whitespace is trimmed first, so " 42 " gives 42. An empty or non-numeric value gives
            // fallback.
            return Long.parseLong(database.getAppState(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public long timestampOf(String key, long fallback) {
        return getLong(key, fallback);
    }

    public boolean isFresh(String key, long maxAgeMs) {
        long at = getLong(key, 0L);
        // A missing or zero stamp is never fresh. The age bound is inclusive, so a stamp exactly
        // maxAgeMs old still counts.
        return at > 0 && System.currentTimeMillis() - at <= maxAgeMs;
    }

    public void logEvent(String key, String message) {
        database.recordRuntimeEvent(key, message == null ? "" : message);
    }

    public void logError(Exception e) {
        // The same described text goes to last_error and to the runtime event log.
        putState("last_error", describeError(e));
        logEvent("error", describeError(e));
    }

    public void recordFailure(String message) {
        putState("auto_trade_error", message);
        logEvent("auto_trade_failure", message);
    }

    public void recordConnectionEvent(AccountConfig config, String title, String detail) {
        logEvent("account_connection", profileName(config) + " · " + title + (detail == null || detail.isEmpty() ? "" : " · " + detail));
    }

    /** Night KOSPI200 futures (BackgroundToggleTask 0): a KIS account's broker quote, else the KRX companion JSON. */
    public void recordOperatingTransition(long at, boolean force) {
        // The attempt time is written before the fetch, so a failed attempt is still recorded. On
        // failure only night_kospi200_error changes. The stored config is used, not activeAccount.
        putState("night_kospi200_last_attempt_at", String.valueOf(at));
        AccountConfig config = configStore.loadConfig();
        NightMarketSnapshot.Quote quote;
        try {
            if (config.broker != AccountConfig.Broker.KIS || config.isVirtual() || !config.isValid()) quote = NightQuoteFetcher.fetchKrxRealtimeQuote();
            else if (NightFuturesContract.isTradingSession(java.time.LocalDateTime.now(SEOUL))) quote = broker.fetchIndexQuote(config);
            else quote = broker.fetchNightIndexQuote(config);
        } catch (Exception e) {
            putState("night_kospi200_error", describeError(e));
            return;
        }
        // A label containing "주간" is recorded as krx_day and any other as krx_night; onNightQuote
        // then writes the value keys.
        putState("night_kospi200_kind", quote.label.contains("주간") ? "krx_day" : "krx_night");
        onNightQuote(quote);
    }

    /** Stores a notice for the screen and the service to show, and logs it. */
    public void notifyUser(String title, String message) {
        putState("user_notice_title", title);
        putState("user_notice_message", message);
        putState("user_notice_at", String.valueOf(System.currentTimeMillis()));
        logEvent("user_notice", title + " · " + message);
        notifyChanged();
    }

    public void markNotified(String key) {
        database.recordNotification(key);
    }

    public HashMap<String, String> getSettingsMap() {
        HashMap<String, String> map = new HashMap<>();
        // Every app_state row is copied; try-with-resources closes the cursor.
        try (Cursor cursor = database.getReadableDatabase().rawQuery("SELECT state_key,state_value FROM app_state", null)) {
            while (cursor.moveToNext()) map.put(cursor.getString(0), cursor.getString(1));
        }
        return map;
    }

    /** Display value of a ticker: its sector. */
    public String resolveValue(String ticker) {
        return displayNameOf(ticker);
    }

    public void notifyChanged() {
        updateCounter.incrementAndGet();
    }

    // ── Mode, horizon, schedule and automatic trading state ────────────

    public OperationMode currentOperationMode() {
        // An unknown stored name makes valueOf throw IllegalArgumentException, which falls back to
        // AI. getTradingHorizon uses the same pattern with MID.
        try {
            return OperationMode.valueOf(database.getAppState("settings_operation_mode"));
        } catch (IllegalArgumentException e) {
            return OperationMode.AI;
        }
    }

    public PositionHorizon getTradingHorizon() {
        try {
            return PositionHorizon.valueOf(database.getAppState("settings_position_horizon"));
        } catch (IllegalArgumentException e) {
            return PositionHorizon.MID;
        }
    }

    public void saveOperationMode(OperationMode mode, PositionHorizon horizon) {
        putState("settings_operation_mode", mode.name());
        putState("settings_position_horizon", horizon.name());
        notifyChanged();
    }

    public void saveOperationSettings(OperationSettings s) {
        JSONObject json = new JSONObject();
        // JSONObject.put rejects NaN or infinite doubles, e.g. a NaN stopLossRate. The error is
        // rethrown unchecked, so nothing is stored.
        try {
            json.put("reinvestProfit", s.reinvestProfit).put("confirmBeforeAutoTrade", s.confirmBeforeAutoTrade)
                    .put("rebalance", s.rebalance.name()).put("maxPositions", s.maxPositions)
                    .put("maxPositionRatio", s.maxPositionRatio).put("minCashRatio", s.minCashRatio)
                    .put("sectors", s.sectors).put("stopLossRate", s.stopLossRate)
                    .put("takeProfit1", s.takeProfit1).put("takeProfit2", s.takeProfit2).put("takeProfit3", s.takeProfit3)
                    .put("buySplit1", s.buySplit1).put("buySplit2", s.buySplit2)
                    .put("maxDailyBuyRatio", s.maxDailyBuyRatio).put("maxDailySellRatio", s.maxDailySellRatio);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putState("settings_operation", json.toString());
        notifyChanged();
    }

    public OperationSettings getAutoTradeSettings() {
        String raw = database.getAppState("settings_operation");
        // Each key is read with its own default, so JSON missing one key still loads with only
        // that field defaulted.
        if (raw.isEmpty()) return OperationSettings.defaults();
        try {
            JSONObject j = new JSONObject(raw);
            OperationSettings d = OperationSettings.defaults();
            OperationSettings.Rebalance rebalance;
            try {
                // optString gives "" for a missing key, which valueOf rejects, so a missing or
                // unknown name takes the default rebalance.
                rebalance = OperationSettings.Rebalance.valueOf(j.optString("rebalance"));
            } catch (IllegalArgumentException e) {
                rebalance = d.rebalance;
            }
            return new OperationSettings(j.optBoolean("reinvestProfit", d.reinvestProfit), j.optBoolean("confirmBeforeAutoTrade", d.confirmBeforeAutoTrade),
                    rebalance, j.optInt("maxPositions", d.maxPositions), j.optDouble("maxPositionRatio", d.maxPositionRatio),
                    j.optDouble("minCashRatio", d.minCashRatio), j.optString("sectors", d.sectors), j.optDouble("stopLossRate", d.stopLossRate),
                    j.optDouble("takeProfit1", d.takeProfit1), j.optDouble("takeProfit2", d.takeProfit2), j.optDouble("takeProfit3", d.takeProfit3),
                    j.optInt("buySplit1", d.buySplit1), j.optInt("buySplit2", d.buySplit2),
                    j.optDouble("maxDailyBuyRatio", d.maxDailyBuyRatio), j.optDouble("maxDailySellRatio", d.maxDailySellRatio));
        } catch (JSONException e) {
            // Malformed JSON discards every stored field, not just the broken one.
            return OperationSettings.defaults();
        }
    }

    public ScheduleSettings getScheduleSettings() {
        // Each flag is on only for the exact string "true". Missing keys read as off, and the time
        // strings pass through unchecked.
        return new ScheduleSettings("true".equals(database.getAppState("schedule_operation_enabled")),
                "true".equals(database.getAppState("schedule_auto_trade_enabled")),
                "true".equals(database.getAppState("schedule_intraday_enabled")),
                database.getAppState("schedule_operation_time"), database.getAppState("schedule_auto_trade_time"),
                "true".equals(database.getAppState("schedule_stop_enabled")), database.getAppState("schedule_stop_time"));
    }

    public boolean isAutoTradeEnabled() {
        return "true".equals(database.getAppState("auto_trade_enabled"));
    }

    public void setAutoTradeEnabled(boolean enabled) {
        putState("auto_trade_enabled", String.valueOf(enabled));
        // The in-process flag follows the stored one. The generation moves on, so a value captured
        // earlier, as runCycle captures one, no longer matches.
        running = enabled;
        sessionGeneration.incrementAndGet();
        notifyChanged();
    }

    /** Whether the service loop is live in this process (the stored flag may outlive it). */
    public boolean isAutoTradeRunning() {
        return running && isAutoTradeEnabled();
    }

    public void markAutoTradeResumed() {
        // Unlike setAutoTradeEnabled, this neither writes auto_trade_enabled nor bumps
        // sessionGeneration.
        running = true;
        putState("auto_trade_resumed_at", String.valueOf(System.currentTimeMillis()));
    }

    public void setAutoTradeStatus(String state, String detail) {
        putState("auto_trade_state", state);
        putState("auto_trade_detail", detail);
        notifyChanged();
    }

    public boolean isMonitoringEnabled() {
        // Defaults to on: only the exact string "false" disables it.
        return !"false".equals(database.getAppState("settings_monitoring_enabled"));
    }

    public void setServiceEnabled(boolean enabled) {
        putState("service_enabled", String.valueOf(enabled));
        // Disabling also switches automatic trading off; enabling leaves it as it was.
        if (!enabled) setAutoTradeEnabled(false);
    }

    public boolean isAutoOrderEnabled() {
        // MANUAL mode blocks before the policy is asked. Otherwise the policy decides from the
        // enabled flag and the manual halt flag.
        return currentOperationMode() != OperationMode.MANUAL
                && AutoTradeSafetyPolicy.allowsAutomatedOrders(isAutoTradeEnabled(), "true".equals(database.getAppState("auto_trade_manual_halt")));
    }

    public boolean isSessionOpen() {
        // Both the Seoul calendar day and the automatic trading window must hold.
        return KoreaTradingCalendar.isPotentialTradingDay(LocalDate.now(SEOUL)) && KoreaMarketSession.isAutoTradingWindow();
    }

    public KoreaMarketSession.Phase marketSession() {
        return KoreaMarketSession.current();
    }

    public String tradingRestriction() {
        AccountConfig config = activeConfig();
        // An invalid config is reported before connection or pending orders are checked.
        if (!config.isValid()) return "계좌 설정을 확인하세요.";
        return accountError();
    }

    /** "" when the account may trade automatically, else why not. */
    public String accountError() {
        // Connection is checked first. A connected account is then blocked by any pending-order
        // summary, and null means no block.
        if (!isAccountConnected()) return "계좌 연결을 확인하세요.";
        String pending = OrderRecoveryReconciler.buildPendingSummary(database.getWritableDatabase(), accountKey());
        return pending == null ? "" : pending;
    }

    public boolean isAccountConnected() {
        AccountConfig config = activeConfig();
        // A virtual account counts as connected without a broker. A real one needs a valid config
        // and the stored status "연결됨".
        return config.isVirtual() || (config.isValid() && "연결됨".equals(database.getAppState("account_connection_status")));
    }

    public boolean isAutoTradePrepared() {
        // Both the context match and a preparation_ready_at within SCHEDULE_FRESH_MS are needed,
        // so switching account, mode or horizon voids readiness at once.
        return contextKey().equals(database.getAppState("preparation_ready_context"))
                && isFresh("preparation_ready_at", AutoTradeRecoveryPolicy.SCHEDULE_FRESH_MS);
    }

    public boolean isReplacementValidationEnabled() {
        // Kept per ledger, so each account has its own setting.
        return "true".equals(database.getAppState("rotation_review_" + accountKey()));
    }

    public void setRefreshing(boolean value) {
        refreshing = value;
        notifyChanged();
    }

    public void setSyncing(boolean value) {
        syncing = value;
        notifyChanged();
    }

    public boolean hasActiveSession() {
        // Any non-empty heartbeat counts, however old; clearSession empties it.
        return !database.getAppState("auto_trade_heartbeat_at").isEmpty();
    }

    /** A session is stale when its heartbeat is older than ten minutes and no loop runs here. */
    public boolean isSessionStale() {
        // A heartbeat never written also fails isFresh, so with no loop here such a session is
        // stale.
        return !running && !isFresh("auto_trade_heartbeat_at", 10L * 60_000L);
    }

    public void clearSession() {
        // Session rows go first, then the heartbeat, the flag and the quotes. The generation bump
        // comes last, so captured generations stop matching.
        database.clearSessionData();
        putState("auto_trade_heartbeat_at", "");
        running = false;
        quotes.clear();
        sessionGeneration.incrementAndGet();
        notifyChanged();
    }

    public void shutdown() {
        // auto_trade_enabled stays as stored, so isAutoTradeRunning turns false while
        // isAutoTradeEnabled may stay true.
        running = false;
        sessionGeneration.incrementAndGet();
        broker.resetPrimaryState();
        broker.resetSecondaryState();
        quoteStreaming = false;
        indexStreaming = false;
    }

    /** Overnight world markets (BackgroundToggleTask 1); a failed quote keeps the last good value and stores its error. */
    public void applyState(boolean force) {
        putState("night_last_attempt_at", String.valueOf(System.currentTimeMillis()));
        for (NightMarketSnapshot.Quote quote : new NightQuoteFetcher().loadSnapshot().quotes()) {
            // kospi200 is skipped because recordOperatingTransition keeps those keys from its own
            // source.
            if (quote.key.equals("kospi200")) continue;
            if (!quote.available()) {
                putState("night_" + quote.key + "_error", quote.error);
                continue;
            }
            onNightQuote(quote);
            // The basis is written only after a quote is stored, so an unavailable quote leaves
            // both the last value and its basis untouched.
            putState("night_" + quote.key + "_basis", MarketQuoteBasisPolicy.REVISION);
        }
    }

    // ── Account, connection and the virtual account ─────────────────────

    public void prepareConnection(AccountConfig config) {
        // Broker state, streaming flags, snapshot and cached quotes of the previous connection are
        // all dropped before the new account is used.
        broker.resetPrimaryState();
        broker.resetSecondaryState();
        quoteStreaming = false;
        indexStreaming = false;
        snapshot = null;
        quotes.clear();
    }

    /** After a broker answered: the account becomes active, its holdings get their policies. */
    public void onConnected(AccountConfig config) {
        configStore.saveConfig(config);
        activeAccount = config;
        sessionGeneration.incrementAndGet();
        // Policies come from the snapshot loaded before this call; with none, the sync does
        // nothing.
        syncHoldingPolicies();
        notifyChanged();
    }

    public void prepareAccount() {
        activeAccount = configStore.loadConfig();
    }

    public AccountSnapshot loadAccountState() throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException {
        return refreshAccount();
    }

    public AccountSnapshot loadAccountState(AccountConfig config) throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException {
        // A virtual account is priced from public quotes, and a real one comes from its broker.
        if (config.isVirtual()) return virtualSnapshot();
        return broker.fetchAccountSnapshot(config);
    }

    /** The account from its broker (or the virtual book priced at quotes), with its cost basis. */
    public AccountSnapshot refreshAccount() throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException {
        AccountConfig config = activeConfig();
        AccountSnapshot fresh = loadAccountState(config);
        snapshot = fresh;
        // Cost basis is replaced only for real accounts, under the ledger key of the config just
        // used. The virtual book keeps positions in its own JSON.
        if (!config.isVirtual()) database.replaceCostBasis(fresh.positions, accountKey(config));
        notifyChanged();
        return fresh;
    }

    public AccountSnapshot loadSnapshot() {
        AccountSnapshot current = snapshot;
        if (current != null) return current;
        // A cached snapshot wins. Without one, a virtual account shows its stored book unpriced
        // and a real account an empty snapshot.
        return activeConfig().isVirtual() ? virtualAccount().snapshot() : AccountSnapshot.empty();
    }

    public AccountSnapshot accountSummary(String ledger) {
        return loadSnapshot();
    }

    public Position findPosition(String ticker) {
        AccountSnapshot current = snapshot;
        // With no snapshot loaded every ticker reads as not held; submitOrder and triggerReached
        // act on that.
        if (current == null) return null;
        for (Position position : current.positions) if (position.ticker.equals(ticker)) return position;
        return null;
    }

    public String unfinishedKeys(AccountConfig config) {
        // Only a virtual account returns anything: the raw JSON of its book.
        return config.isVirtual() ? database.getAppState("virtual_account") : "";
    }

    public String getRecords(long now) {
        return database.getAppState("virtual_account");
    }

    public void initializeAccount(long initialCash) {
        putState("virtual_account", VirtualAccount.create(initialCash).toJson());
        snapshot = null;
        notifyChanged();
    }

    public void resetVirtualCash(long initialCash) {
        // The current ledger's data is deleted before the new book is written, so old fills do not
        // mix with the new cash.
        database.deleteBrokerData(accountKey());
        initializeAccount(initialCash);
    }

    public VirtualAccount virtualAccount() {
        return VirtualAccount.fromJson(database.getAppState("virtual_account"), 100_000_000L);
    }

    /** The virtual book priced at the latest public quotes of its holdings. */
    public AccountSnapshot virtualSnapshot() {
        VirtualAccount account = virtualAccount();
        ArrayList<String> tickers = new ArrayList<>();
        for (Position position : account.positions) tickers.add(position.ticker);
        // Fetched quotes overwrite map entries directly instead of merging through
        // onRealtimeQuote.
        for (RealtimeQuote quote : publicMarket.fetchQuotes(tickers)) quotes.put(quote.ticker, quote);
        try {
            // Success clears the stored quote error. A mismatch stores its text, and the book
            // comes back at its own prices.
            AccountSnapshot priced = AppHelpers.applyQuotes(account.snapshot(), quotes, System.currentTimeMillis(), true);
            putState("virtual_trading_quote_error", "");
            return priced;
        } catch (VirtualPriceMismatchException e) {
            putState("virtual_trading_quote_error", describeError(e));
            return account.snapshot();
        }
    }

    public int syncExecutions(PerformanceReport.Period period) throws Exception {
        LocalDate today = LocalDate.now(SEOUL);
        // With today as day D: DAY starts at D and WEEK one week back. MONTH, QUARTER and HALF
        // start one, three and six months back, and any other period one year back.
        LocalDate start = period == PerformanceReport.Period.DAY ? today : period == PerformanceReport.Period.WEEK ? today.minusWeeks(1)
                : period == PerformanceReport.Period.MONTH ? today.minusMonths(1) : period == PerformanceReport.Period.QUARTER ? today.minusMonths(3)
                : period == PerformanceReport.Period.HALF ? today.minusMonths(6) : today.minusYears(1);
        return calculatePerformance(period, start, today);
    }

    /** Fetches the broker's fills of the window into the ledger and rebuilds realized trades. */
    public int calculatePerformance(PerformanceReport.Period period, LocalDate from, LocalDate to) throws Exception {
        AccountConfig config = activeConfig();
        String ledger = accountKey(config);
        if (!config.isVirtual()) {
            DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
            // Fills are asked for between two yyyyMMdd dates; only BrokerExecution rows are kept.
            List<?> fills = broker.fetchPositions(config, from.format(f), to.format(f), false);
            ArrayList<BrokerExecution> executions = new ArrayList<>();
            for (Object fill : fills) if (fill instanceof BrokerExecution) executions.add((BrokerExecution) fill);
            // Holdings come from the cached snapshot, else from a fresh refreshAccount, which also
            // replaces the cost basis.
            List<Position> holdings = snapshot == null ? refreshAccount().positions : snapshot.positions;
            database.syncBrokerExecutions(ledger, executions, holdings);
            // Sells made outside this app lower the targets of their tickers (capped for later plans).
            database.writeLedger(ledger, executions, loadSnapshot().totalValue);
        }
        // A virtual account skips the broker and only counts the fills already in the ledger for
        // the window.
        return database.countExecutions(ledger, from, to);
    }

    public PerformanceReport loadPerformanceReport(PerformanceReport.Period period, LocalDate from, LocalDate to) {
        return database.loadPerformanceReport(accountKey(), period, from, to, PerformanceReport.BucketUnit.NONE);
    }

    /** The next page of fills in the window, newest first, after the last fill shown. */
    public ExecutionHistory loadMoreFills(String from, String to, String ticker, ExecutionHistory.Fill last) {
        String ledger = accountKey();
        // Dashes are stripped so yyyy-MM-dd input compares with the stored yyyyMMdd trade_date.
        String start = from.replace("-", "");
        String end = to.replace("-", "");
        String filter = ticker == null || ticker.isEmpty() ? "" : " AND ticker=?";
        ArrayList<String> args = new ArrayList<>(List.of(ledger, start, end));
        if (!filter.isEmpty()) args.add(ticker);
        int total;
        // The total is counted before the page condition is added, so it covers the whole window
        // and filter.
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM broker_execution WHERE broker=? AND trade_date BETWEEN ? AND ?" + filter, args.toArray(new String[0]))) {
            total = c.moveToFirst() ? c.getInt(0) : 0;
        }
        String after = "";
        if (last != null) {
            // The keyset condition mirrors the descending order on date, time and execution key,
            // so the page starts right after last. Its five arguments follow the ticker, keeping
            // placeholder order.
            after = " AND (trade_date<? OR (trade_date=? AND (trade_time<? OR (trade_time=? AND execution_key<?))))";
            args.addAll(List.of(last.date, last.date, last.time, last.time, last.key));
        }
        ArrayList<ExecutionHistory.Fill> fills = new ArrayList<>();
        // Twenty rows per page. The fields passed as 0L, 0L, 0d and false are not read from this
        // table.
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT trade_date,trade_time,execution_key,ticker,name,side,quantity,price,amount,exit_reason,broker_order_no FROM broker_execution WHERE broker=? AND trade_date BETWEEN ? AND ?" + filter + after
                + " ORDER BY trade_date DESC,trade_time DESC,execution_key DESC LIMIT 20", args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                fills.add(new ExecutionHistory.Fill(c.getString(0), c.getString(1), c.getString(2), TradeStateDatabase.formatTimestamp(c.getString(0), c.getString(1)),
                        c.getString(3), c.getString(4), c.getString(5), c.getLong(6), c.getLong(7), c.getLong(8), c.getString(9), 0L, 0L, 0d, false,
                        database.describeOrderOrigin(ledger, c.getString(10), c.getString(0), c.getString(3), c.getString(5))));
            }
        }
        return new ExecutionHistory(total, fills);
    }

    /** Holding horizon policies of the current holdings: confirmed entries win, else the dominant horizon. */
    public void syncHoldingPolicies() {
        AccountSnapshot current = snapshot;
        // In MANUAL mode every holding gets the manual policy. Otherwise each ticker's dominant
        // bucket label chooses one.
        if (current == null) return;
        OperationSettings settings = getAutoTradeSettings();
        boolean manual = currentOperationMode() == OperationMode.MANUAL;
        database.saveHorizonPolicies(accountKey(), current.positions,
                ticker -> manual ? HorizonTradingPolicy.manual(settings) : HorizonTradingPolicy.forBucket(bucketResolver.pickDominantLabel(ticker)));
    }

    // ── Market data, quotes, news and charts ────────────────────────────

    /** Index levels, with investor flows when their refresh is due (or forced) and no failure back-off runs. */
    public MarketSnapshot fetchMarket(boolean force) throws Exception {
        long now = System.currentTimeMillis();
        // Flows are requested only when the policy allows, given the last success, the back-off
        // time and whether the session is open; force goes to the policy.
        boolean flows = com.jalrorio.mobile.model.MarketFlowRefreshPolicy.shouldRefresh(now, getLong("market_flow_last_success_at", 0L),
                getLong("market_flow_not_before", 0L), isSessionOpen(), force);
        MarketSnapshot fresh = publicMarket.fetchSnapshot(flows);
        if (flows) {
            // Both flows present resets failures to 0 and stamps success. Otherwise failures grows
            // by one and the next try waits, e.g. a third failure in a row sets not_before to now
            // plus failureDelayMs(3).
            int failures = fresh.kospiFlowAvailable && fresh.kosdaqFlowAvailable ? 0 : (int) getLong("market_flow_failures", 0L) + 1;
            putState("market_flow_failures", String.valueOf(failures));
            if (failures == 0) putState("market_flow_last_success_at", String.valueOf(now));
            else putState("market_flow_not_before", String.valueOf(now + com.jalrorio.mobile.model.MarketFlowRefreshPolicy.failureDelayMs(failures)));
        }
        // An exception from fetchSnapshot skips every write here, so the previous market and
        // stamps stay.
        market = fresh;
        putState("market_regime", fresh.label());
        putState("market_index_last_success_at", String.valueOf(System.currentTimeMillis()));
        putState("operation_market_error", "");
        notifyChanged();
        return fresh;
    }

    public Object loadMarketData() throws Exception {
        return fetchMarket(true);
    }

    public void refreshMarket(boolean flows) throws Exception {
        try {
            // flows goes in as fetchMarket's force. The error is stored for errorDetails and
            // rethrown.
            fetchMarket(flows);
        } catch (Exception e) {
            putState("operation_market_error", describeError(e));
            throw e;
        }
    }

    /** Quotes of the held, planned and watched tickers, merged by source time. */
    public void syncMarket() {
        refreshQuotes();
    }

    /** Index refresh; a KIS account also streams the night index quote into the night_* keys. */
    public void refreshRealtimeMarket(boolean flows) throws Exception {
        refreshMarket(flows);
        AccountConfig config = activeConfig();
        // Streaming starts once. The flag is set only after streamIndexQuote returns, so a
        // throwing call is tried again on the next refresh.
        if (config.broker == AccountConfig.Broker.KIS && !config.isVirtual() && !indexStreaming) {
            broker.streamIndexQuote(config, new QuoteConsumer(this, 1));
            indexStreaming = true;
        }
    }

    /** A KIS account streams trade prices over the realtime socket; other accounts poll public quotes. */
    public void pollRealtime() throws Exception {
        AccountConfig config = activeConfig();
        if (config.broker != AccountConfig.Broker.KIS || config.isVirtual()) {
            refreshQuotes();
            return;
        }
        // Held tickers come first, then watchlist tickers not yet listed. An unchanged set while
        // streaming sends nothing; any change resubscribes the whole list.
        ArrayList<String> tickers = new ArrayList<>();
        AccountSnapshot current = snapshot;
        if (current != null) for (Position p : current.positions) tickers.add(p.ticker);
        for (ScanResult r : database.loadWatchlist()) if (!tickers.contains(r.ticker)) tickers.add(r.ticker);
        if (quoteStreaming && streamedTickers.equals(new HashSet<>(tickers))) return;
        broker.subscribeExecutions(config, tickers, new QuoteConsumer(this, 0));
        streamedTickers = new HashSet<>(tickers);
        quoteStreaming = true;
    }

    public void applyRealtimeUpdates() {
        // A copy of the values is passed, so the loop does not walk the live map.
        applyRealtimeUpdates(new ArrayList<>(quotes.values()));
    }

    /** Writes merged quotes into the watchlist rows. */
    public void applyRealtimeUpdates(ArrayList items) {
        for (Object item : items) {
            if (!(item instanceof RealtimeQuote)) continue;
            RealtimeQuote quote = (RealtimeQuote) item;
            // Unwatched tickers are skipped, and volume is written only when the quote carries a
            // cumulative volume.
            if (!database.isWatchlisted(quote.ticker)) continue;
            database.updateWatchlistPrice(quote.ticker, quote.price, quote.changeRate, quote.todayHighPrice, quote.todayLowPrice);
            if (quote.cumulativeVolumeAvailable) database.updateWatchlistVolume(quote.ticker, quote.cumulativeVolume, quote.tradingValue, 0L);
        }
        notifyChanged();
    }

    public void onRealtimeQuote(RealtimeQuote quote) {
        // The flag starts true for a ticker not yet in the map. For a queued ticker, QuoteMerger
        // gets the flag and its result replaces the entry. notifyChanged runs only if the flag
        // ends true.
        AtomicBoolean replaced = new AtomicBoolean(!quotes.containsKey(quote.ticker));
        quotes.compute(quote.ticker, (key, queued) -> queued == null ? quote : (RealtimeQuote) new QuoteMerger(quote, replaced).apply(key, queued));
        if (replaced.get()) notifyChanged();
    }

    public void onNightQuote(NightMarketSnapshot.Quote quote) {
        putState("night_" + quote.key + "_value", String.valueOf(quote.value));
        putState("night_" + quote.key + "_change", String.valueOf(quote.changeRate));
        putState("night_" + quote.key + "_quoted_at", String.valueOf(quote.quotedAt));
        // The error key is written with every quote, so a quote carrying an empty error clears an
        // earlier failure.
        putState("night_" + quote.key + "_error", quote.error);
        notifyChanged();
    }

    public void refreshQuotes() {
        HashSet<String> tickers = new HashSet<>();
        AccountSnapshot current = snapshot;
        if (current != null) for (Position p : current.positions) tickers.add(p.ticker);
        // Plan items count until their status is "완료". Held, planned and watched tickers merge
        // into one set, so each is fetched once.
        for (OrderPlanItem item : database.loadOrderPlanItems()) if (!"완료".equals(item.status)) tickers.add(item.ticker);
        for (ScanResult r : database.loadWatchlist()) tickers.add(r.ticker);
        for (RealtimeQuote quote : publicMarket.fetchQuotes(new ArrayList<>(tickers))) onRealtimeQuote(quote);
        // Watchlist rows are then written from every cached quote, including ones fetched earlier.
        applyRealtimeUpdates();
    }

    public ArrayList<BreakingNewsItem> fetchBreakingNews() throws Exception {
        news = NewsFeed.fetchBreakingNews();
        // The stamp is written only if the fetch returns; an exception keeps the previous news.
        putState("news_last_success_at", String.valueOf(System.currentTimeMillis()));
        notifyChanged();
        return news;
    }

    public ArrayList<BreakingNewsItem> getBreakingNews() {
        return news;
    }

    /**
     * Chart candles: from the broker. The virtual account has no broker keys and reads the public chart:
     * minute rows for intraday spans, day, week or month rows otherwise, years built from months.
     */
    public List<PriceCandle> loadCandles(String ticker, ChartInterval interval) throws Exception {
        if (!activeConfig().isVirtual()) return broker.fetchCandles(activeConfig(), ticker, 120, interval);
        LocalDate to = LocalDate.now(SEOUL);
        if (interval.isIntraday()) {
            // Intraday reads seven days of minute rows by swapping the "/day?" segment, then
            // groups them into interval.minuteSpan buckets with 120 as the candle count.
            String url = MarketDataService.buildChartUrl(ticker, to.minusDays(7), to).replace("/day?", "/minute?");
            return com.jalrorio.mobile.model.CandleSeries.aggregateByMinutes(MarketSnapshotService.parseCandles(marketData.fetchWithRetry(url)), interval.minuteSpan, 120);
        }
        String period = interval == ChartInterval.DAY ? "day" : interval == ChartInterval.WEEK ? "week" : "month";
        // Lookback per interval: DAY 180 days, WEEK 3 years, YEAR 25 years back to January 1,
        // others 10 years. YEAR reads month rows and builds years from them.
        LocalDate from = interval == ChartInterval.DAY ? to.minusDays(180) : interval == ChartInterval.WEEK ? to.minusYears(3) : interval == ChartInterval.YEAR ? to.minusYears(25).withDayOfYear(1) : to.minusYears(10);
        List<PriceCandle> bars = MarketDataService.parseDailyCandles(marketData.fetchWithRetry(MarketDataService.buildChartUrl(ticker, from, to).replace("/day?", "/" + period + "?")), from, to);
        return interval == ChartInterval.YEAR ? com.jalrorio.mobile.model.CandleSeries.aggregateByYear(bars, 120) : bars;
    }

    /** Plan items shown on the chart as price lines. */
    public ArrayList<OrderPlanItem> getTradeHistory() {
        return database.loadOrderPlanItems();
    }

    /** The quote of a ticker with the account's cash-buyable quantity and amount added. */
    public JSONObject fetchQuoteForTicker(String query) throws Exception {
        String ticker = resolveTicker(query);
        AccountConfig config = activeConfig();
        JSONObject quote = config.isVirtual() ? MarketSnapshotService.fetchQuote(ticker) : broker.fetchQuoteJson(config, ticker);
        quote.put("avs_resolved_ticker", ticker);
        // The price is tried as stck_prpr, then price, then Prpr, with 0 as default. It is written
        // back as stck_prpr so callers read one key.
        long price = quote.optLong("stck_prpr", quote.optLong("price", quote.optLong("Prpr")));
        quote.put("stck_prpr", price);
        if (config.isVirtual()) {
            long cash = virtualAccount().cash;
            // Integer division, e.g. cash 1,000,000 at price 70,000 gives 14 shares; price 0 gives
            // 0.
            quote.put("avs_cash_buyable_amount", cash).put("avs_cash_buyable_quantity", price > 0 ? cash / price : 0L);
        } else {
            com.jalrorio.mobile.model.CashBuyingPower power = broker.fetchBuyingPower(config, ticker, price);
            quote.put("avs_cash_buyable_amount", power.cashAmount).put("avs_cash_buyable_quantity", power.quantity);
        }
        return quote;
    }

    public CandidateInsight fetchCandidateInsight(String ticker) throws Exception {
        // Parsed from the public integration page text of the ticker and stamped with the current
        // time.
        return CandidateInsight.parse(ticker, MarketSnapshotService.fetchText("https://m.stock.naver.com/api/stock/" + ticker + "/integration"), System.currentTimeMillis());
    }

    public String marketName(String ticker) {
        // The lookup goes scan results, watchlist, then the stored catalog JSON. An unknown market
        // or malformed catalog gives "".
        for (ScanResult r : getScanResults()) if (r.ticker.equals(ticker)) return r.listingMarketLabel();
        for (ScanResult r : database.loadWatchlist()) if (r.ticker.equals(ticker)) return r.listingMarketLabel();
        try {
            String market = new JSONObject(database.getAppState("listing_market_catalog")).optString(ticker);
            return "KOSPI".equals(market) ? "코스피" : "KOSDAQ".equals(market) ? "코스닥" : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /** The sector of a ticker, as the planner's sector lookup needs it. */
    public String displayNameOf(String ticker) {
        String stored = database.getSector(ticker);
        // A stored sector wins; null or empty falls back to the sector catalog.
        return stored == null || stored.isEmpty() ? sectorCatalog.sectorOf(ticker) : stored;
    }

    public Map<String, String> nameMap() throws Exception {
        // Fetched only while the cache is empty, so an empty fetch is retried on the next call.
        if (nameCache.isEmpty()) nameCache.putAll(marketData.fetchNameMap());
        return nameCache;
    }

    public final LinkedHashMap<String, String> nameCache = new LinkedHashMap<>();

    public List<String> searchStocks(String query) throws Exception {
        ArrayList<String> found = new ArrayList<>();
        // Each match is rendered as "ticker name".
        for (Map.Entry<String, String> e : StockNameCatalog.matches(nameMap(), query).entrySet()) found.add(e.getKey() + " " + e.getValue());
        return found;
    }

    public String normalizeTicker(String query) {
        String explicit = StockNameCatalog.explicitTicker(query);
        return explicit == null ? "" : explicit;
    }

    public String resolveTicker(String query) throws Exception {
        String explicit = normalizeTicker(query);
        // An explicit ticker is used as is; otherwise the name map resolves the query.
        return explicit.isEmpty() ? StockNameCatalog.resolve(nameMap(), query) : explicit;
    }

    // ── Candidate scan (추천종목분석) and the watchlist ─────────────────

    public ArrayList<ScanResult> getScanResults() {
        ArrayList<ScanResult> cached = candidateSnapshot.results;
        // The last scan's in-memory results win; an empty list falls back to the stored results.
        return cached.isEmpty() ? database.loadScanResults() : cached;
    }

    /** A scan is due when the last one is old, or when tickers of the retry queue have reached their retry time. */
    public boolean isScanPending() {
        // Six hours is 21,600,000 ms. An older or never-completed scan is due whatever the retry
        // queue holds.
        return !isFresh("candidate_scan_completed_at", 6L * 60L * 60_000L) || OrderPlanHelper.isWithinLimit(database.getAppState("candidate_recovery_count"),
                String.valueOf(OrderPlanHelper.earliestNextRetryAt(parseArray(database.getAppState("candidate_recovery_queue")))), System.currentTimeMillis());
    }

    public boolean isSynced() {
        return database.getAppState("sync_error").isEmpty() && !isScanPending();
    }

    public void runSync() throws Exception {
        loadFundamentals();
    }

    public void syncNow() throws Exception {
        refreshAccount();
        loadFundamentals();
    }

    public void runPeriodicSync() throws Exception {
        refreshAccount();
        refreshQuotes();
        // Open orders are settled only while automatic trading is enabled; account and quotes
        // refresh either way.
        if (isAutoTradeEnabled()) syncOpenOrders();
    }

    public void runPreopenSync() throws Exception {
        refreshMarket(true);
        loadFundamentals();
    }

    /** Lists both markets, builds technicals for the liquid part, ranks and stores the candidates. */
    public Object loadFundamentals() throws Exception {
        long started = System.currentTimeMillis();
        // updatedAt takes the start time before any fetch, while candidate_scan_completed_at is
        // written only on success.
        candidateSnapshot.updatedAt = started;
        setSyncing(true);
        try {
            ArrayList<StockRecord> records = marketData.loadAllListings();
            ArrayList<String> universe = new ArrayList<>();
            HashMap<String, StockRecord> byTicker = new HashMap<>();
            ArrayList<StockRecord> liquid = new ArrayList<>(records);
            // Invalid records and those failing the market-cap rule are dropped, and the rest are
            // sorted by turnover, largest first.
            liquid.removeIf(r -> !r.isValid() || !com.jalrorio.mobile.model.RecommendationPolicy.hasEligibleMarketCap(r.shares));
            liquid.sort((a, b) -> Long.compare(b.turnover, a.turnover));
            try {
                sectorCatalog.applySnapshot(app.market.KrxSupport.fetchIndustrySnapshot(), System.currentTimeMillis());
            } catch (Exception ignored) {
                // A failed KIND download keeps the industries already applied.
            }
            for (StockRecord r : records) {
                // StockRecord.industry holds the listing's trade time, not a sector.
                if (r.sector == null || r.sector.isEmpty()) r.sector = sectorCatalog.resolveSector(r.ticker, r.name, "");
                byTicker.put(r.ticker, r);
            }
            // Only the 120 most traded liquid records get technicals. A snapshot fresh for today
            // is reused and the rest are fetched, e.g. 80 fresh of 120 leaves 40.
            for (StockRecord r : liquid.subList(0, Math.min(120, liquid.size()))) {
                TechnicalSnapshot cached = dataSource.technicalSnapshot(r.ticker);
                if (cached != null && app.util4.AppUtils.isFreshForDate(cached, started)) r.technical = cached;
                else universe.add(r.ticker);
            }
            HashMap<String, String> failures = new HashMap<>();
            if (!universe.isEmpty()) {
                // Attempts are stamped before fetching, so they are recorded even if the fetch
                // throws.
                database.markFactorRefreshAttempts(universe, started);
                v3.ApiResponse bars = marketData.fetchQuotesConcurrently(universe, new app.ui.MarketDataRefresher(this, 1));
                HashMap<String, TechnicalSnapshot> built = new HashMap<>();
                // bars.first maps fetched tickers to candle lists and bars.second maps failed
                // tickers to their errors. Each built snapshot carries the scan start time.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) bars.first).entrySet()) {
                    TechnicalSnapshot t = ScreenerEngine.buildSnapshot((List<PriceCandle>) e.getValue());
                    t.updatedAt = started;
                    built.put((String) e.getKey(), t);
                    byTicker.get(e.getKey()).technical = t;
                }
                for (Map.Entry<?, ?> e : ((Map<?, ?>) bars.second).entrySet()) failures.put((String) e.getKey(), String.valueOf(e.getValue()));
                database.saveFactorCache(built);
                dataSource.snapshots.putAll(built);
            }
            ScreenerEngine engine = new ScreenerEngine();
            // Ranking takes every record, not only the liquid ones.
            ArrayList<ScanResult> results = engine.rankCandidates(records);
            long now = System.currentTimeMillis();
            database.replaceScanResults(results);
            HashMap<String, String> markets = new HashMap<>();
            for (StockRecord r : records) markets.put(r.ticker, r.market);
            database.updateListingMarkets(markets);
            // The queue holds universe tickers still without technicals, merged with the stored
            // queue; its length becomes candidate_recovery_count.
            JSONArray queue = OrderPlanHelper.buildRetryQueue(new ArrayList<>(records.stream().filter(r -> universe.contains(r.ticker) && r.technical == null).collect(java.util.stream.Collectors.toList())), failures, parseArray(database.getAppState("candidate_recovery_queue")), now);
            putState("candidate_recovery_queue", queue.toString());
            putState("candidate_recovery_count", String.valueOf(queue.length()));
            putState("candidate_selection_diagnostics", new JSONObject(engine.stats).toString());
            putState("candidate_strategy_counts", ScreenerEngine.HORIZONS.stream().map(h -> h + " " + results.stream().filter(r -> h.equals(r.bucket)).count()).collect(java.util.stream.Collectors.joining(" · ")));
            putState("candidate_scan_completed_at", String.valueOf(now));
            putState("sync_source_count", String.valueOf(records.size()));
            putState("sync_market_cap_excluded", String.valueOf(records.stream().filter(r -> !com.jalrorio.mobile.model.RecommendationPolicy.hasEligibleMarketCap(r.shares)).count()));
            putState("sync_factor_total", String.valueOf(universe.size()));
            // Universe size minus failures, e.g. 40 fetched with 3 failures stores 37.
            putState("sync_factor_valid", String.valueOf(universe.size() - failures.size()));
            putState("sync_status", "추천종목 " + results.size() + "개");
            putState("sync_error", "");
            // Set only when the scan ends inside the manual order window.
            if (KoreaMarketSession.isManualOrderWindow()) putState("opening_data_ready_date", LocalDate.now(SEOUL).toString());
            database.replacePlanSnapshot(results, records, now, new SetMembershipKey(0, sectorCatalog));
            candidateSnapshot.results = results;
            return results;
        } catch (Exception e) {
            putState("sync_error", describeError(e));
            throw e;
        } finally {
            // The flag clears even when the scan throws, after sync_error has been stored.
            setSyncing(false);
        }
    }

    private static JSONArray parseArray(String raw) {
        try {
            // Empty or malformed JSON yields an empty array, so a corrupt retry queue starts over.
            return raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public ArrayList<ScanResult> getWatchlistResults() {
        return database.loadWatchlist();
    }

    /** Re-scores watched tickers from their own technicals and stores them. */
    public void saveWatchlist() {
        for (ScanResult r : database.loadWatchlist()) {
            // t is null when neither the cache nor the database has a factor; each entry is
            // stamped with the current time.
            TechnicalSnapshot t = dataSource.technicalSnapshot(r.ticker);
            database.upsertWatchlistEntry(com.jalrorio.mobile.model.WatchlistSnapshot.withAnalysis(r, t, System.currentTimeMillis()));
        }
        notifyChanged();
    }

    public void unwatch(String ticker) {
        database.getWritableDatabase().delete("watchlist", "ticker=?", new String[]{ticker});
        notifyChanged();
    }

    // ── Preparation and plans ───────────────────────────────────────────

    /** Fixed day price of buy stage 1 or 2, anchored on the reference and the ticker's ATR. */
    public long stagePrice(EntryPriceState state, String ticker, int stage, long reference) {
        TechnicalSnapshot t = dataSource.technicalSnapshot(ticker);
        // Without a snapshot, an ATR of 0.0 is passed.
        return state.resolvePrice(ticker, stage, reference, t == null ? 0.0 : t.atrValue, System.currentTimeMillis());
    }

    /** Builds (or, when not asked to rebuild, reloads) the portfolio and order plan. */
    public OperationResult decide(OperationMode mode, PositionHorizon horizon, boolean rebuild, boolean persist, boolean refresh, boolean intraday, boolean skipVerification) {
        // Without rebuild and with a stored plan_version, the stored plan comes back with no
        // market refresh and no warnings.
        if (!rebuild && !database.getAppState("plan_version").isEmpty()) {
            return new OperationResult(database.getAppState("plan_version"), mode, horizon, market, database.getAppState("active_engine"),
                    getScanResults(), database.loadPortfolioTargets(), database.loadOrderPlanItems(), new ArrayList<>());
        }
        MarketSnapshot current = market;
        // A failed refresh only stores the error. current keeps its earlier value, possibly null,
        // and null leads to the holding-protection plan.
        if (current == null || refresh) {
            try {
                current = fetchMarket(true);
            } catch (Exception e) {
                putState("operation_market_error", describeError(e));
            }
        }
        AccountSnapshot account = loadSnapshot();
        OperationSettings settings = getAutoTradeSettings();
        // The new version is the stored revision plus one, e.g. "7" gives "8". A missing or
        // unparsable value counts as 0 and gives "1".
        int revision = (int) getLong("plan_version", 0L);
        long now = System.currentTimeMillis();
        String today = LocalDate.now(SEOUL).toString();
        long dayStart = LocalDate.now(SEOUL).atStartOfDay(SEOUL).toInstant().toEpochMilli();
        ArrayList<OrderPlanItem> previous = database.loadOrderPlanItems();
        EntryPriceState prices = new EntryPriceState(database.getAppState("entry_price_state"), today, previous, dayStart, now);
        PlannerDependencies bundle = new PlannerDependencies(prices, this);
        // MANUAL mode or no market picks the holding-protection plan. Otherwise the full plan uses
        // scan results, both resolvers and the entry-price bundle.
        EventDataBuilder plan = mode == OperationMode.MANUAL || current == null
                ? PortfolioPlanner.buildHoldingProtectionPlan(mode, horizon, current, account, revision, settings, account.totalValue, bucketResolver, "")
                : PortfolioPlanner.buildPortfolioPlan(mode, horizon, current, account, getScanResults(), revision, settings, account.totalValue,
                sectorResolver, new HashSet<>(), bundle, bucketResolver, new HashSet<>());
        // Saved after planning, so state the planner changed through the bundle carries over to
        // later runs of the day.
        putState("entry_price_state", prices.state.toString());
        // The day's unsent staged buys and limit sells stay in the new batch, each at the quantity first planned.
        com.jalrorio.mobile.model.BuyIntentBook intents = new com.jalrorio.mobile.model.BuyIntentBook(database.getAppState("buy_intent_book"), today);
        ArrayList<OrderPlanItem> orders = new ArrayList<>();
        for (OrderPlanItem item : com.jalrorio.mobile.model.PendingPlanPolicy.mergeActive(plan.orderItems, previous, dayStart, now)) orders.add(intents.restore(item));
        putState("buy_intent_book", intents.toJson());
        // Outside the session the plan is a reference on the last trading day's quotes, rebuilt after the open.
        boolean referenceOnly = !isSessionOpen();
        if (referenceOnly) orders.replaceAll(OrderPlanItem::asClosedReference);
        String ledger = accountKey();
        String version = String.valueOf(revision + 1);
        // The reconciled list, not plan.targets, is saved and returned.
        ArrayList<PortfolioTarget> targets = database.reconcilePositions(plan.targets, ledger);
        database.saveOperationSnapshot(targets, orders, mode.name(), horizon.name(), current == null ? "" : current.label(), plan.strategyName, version, current);
        // Orders are scheduled under the first item's planId; an empty plan leaves the earlier
        // schedule in place.
        if (!orders.isEmpty()) database.replaceScheduledOrders(ledger, orders.get(0).planId, orders);
        for (OrderPlanItem item : orders) database.recordPlanDecision(item, "GENERATE", ledger);
        try {
            putState("portfolio_allocation_summary", OrderPlanHelper.formatPlanSummary(OrderPlanHelper.buildPlanSummary(orders)));
            database.recordPlanDiagnostic("market_context", MarketContextJson.buildContext(current, database::getAppState));
        } catch (JSONException e) {
            // The snapshot and schedule are already stored when this throws.
            throw new IllegalStateException(e);
        }
        putState("plan_reference_only", String.valueOf(referenceOnly));
        ArrayList<String> warnings = new ArrayList<>(plan.rejections.values());
        notifyChanged();
        return new OperationResult(version, mode, horizon, current, plan.strategyName, getScanResults(), targets, orders, warnings);
    }

    public void applyResult(OperationResult result) {
        // "부분 감시" marks a result built without market data, "운용 중" one with it.
        putState("operation_status", result.market == null ? "부분 감시" : "운용 중");
        putState("last_operation_at", String.valueOf(System.currentTimeMillis()));
        notifyChanged();
    }

    /** Sets the account and mode a manual preparation runs for; readiness starts over. */
    public void prepare(OperationMode mode, AccountConfig config) {
        activeAccount = config;
        putState("settings_operation_mode", mode.name());
        putState("preparation_ready_context", "");
    }

    /** One preparation run: account, scan, plan, verification, under the preparation lock. */
    public OperationResult runAutoPreparation(String type, boolean rebuild, BooleanSupplier guard, boolean skipVerification) throws Exception {
        // needsOpeningPlanRebuild is evaluated once, when the task is built.
        AutoPreparationTask task = new AutoPreparationTask(this, type, rebuild, needsOpeningPlanRebuild(), guard, rebuild, skipVerification);
        return preparationGate.runOrderFlow(task, guard);
    }

    public void beginAutoPreparation() {
        putState("auto_trade_plan_rebuild_started_at", String.valueOf(System.currentTimeMillis()));
    }

    public boolean isPlanRebuildPending() {
        // Pending means the start stamp is later than the completion stamp; with neither written
        // both read 0.
        return getLong("auto_trade_plan_rebuild_started_at", 0L) > getLong("auto_trade_plan_rebuild_completed_at", 0L);
    }

    /** After the open, a plan not yet verified on this day's data must be rebuilt. */
    public boolean needsOpeningPlanRebuild() {
        // All must hold: manual order window, a phase other than NXT_PRE, a mode other than
        // MANUAL, and a stored verified date for this ledger other than today.
        return KoreaMarketSession.isManualOrderWindow() && KoreaMarketSession.current() != KoreaMarketSession.Phase.NXT_PRE && currentOperationMode() != OperationMode.MANUAL
                && !LocalDate.now(SEOUL).toString().equals(database.getAppState("opening_plan_verified_" + accountKey() + "_data_date"));
    }

    /** A reserved operation or intraday re-evaluation: prepare, then register the run's orders. */
    public OperationResult runScheduledOperation(String prefix, boolean intraday, ScheduleGuard guard) throws Exception {
        OperationResult result = runAutoPreparation(prefix, true, guard, false);
        // Orders are registered only when the run produced some, under the first order's planId.
        String batch = result.orders.isEmpty() ? result.revision : result.orders.get(0).planId;
        if (!result.orders.isEmpty()) RebalanceStore.createScheduledExecution(database.getWritableDatabase(), prefix, accountKey(), batch, result.orders);
        return result;
    }

    // ── Orders ──────────────────────────────────────────────────────────

    /** Before a manual order: the stored account becomes active and the ticker's quote is fresh. */
    public void prepareOrder(OrderRequest request) {
        activeAccount = configStore.loadConfig();
        for (RealtimeQuote quote : publicMarket.fetchQuotes(List.of(request.ticker))) onRealtimeQuote(quote);
    }

    /** Sends one order (or fills it on the virtual book at the quote) and audits it. */
    public OrderOutcome submitOrder(OrderRequest request, String source, String exitReason, String planItemId, BooleanSupplier guard) throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException, BrokerErrorException, app.market.TradingException {
        AccountConfig config = activeConfig();
        // The guard is checked before any write, so a cancelled request leaves no audit row.
        if (!guard.getAsBoolean()) throw new BrokerErrorException("주문이 취소되었습니다.", false);
        String ledger = accountKey(config);
        String requestId = UUID.randomUUID().toString();
        String side = request.side == OrderRequest.Side.BUY ? "BUY" : "SELL";
        // MARKET or LIMIT joined with the resolved exchange name, e.g. "LIMIT-" plus that name.
        String orderType = (request.marketOrder ? "MARKET" : "LIMIT") + "-" + app.market.ExchangeRouter.resolveExchange(config, request.exchange).name();
        Position held = findPosition(request.ticker);
        // A sell of a held ticker saves its cost snapshot first, keyed by requestId; the order
        // number is attached once known.
        if (request.side == OrderRequest.Side.SELL && held != null) database.saveSellCostSnapshot(requestId, ledger, held, source);
        // SUBMITTING is written before the broker call, so an order cut off mid-send still leaves
        // an audit row.
        database.recordOrderAudit(requestId, ledger, side, request.ticker, request.quantity, request.price, orderType, config.mode.name(), "SUBMITTING", "", "", source, exitReason);
        if (!planItemId.isEmpty()) OrderRecoveryReconciler.linkRecoveryToPlanItem(database.getWritableDatabase(), requestId, planItemId);
        try {
            String orderNo = config.isVirtual() ? fillVirtual(request, requestId, exitReason) : orderNumberOf(placeOrder(config, request));
            // An empty order number means no number came back, so the audit stays VERIFYING.
            String status = orderNo.isEmpty() ? "VERIFYING" : "ACCEPTED";
            database.recordOrderAudit(requestId, ledger, side, request.ticker, request.quantity, request.price, orderType, config.mode.name(), status, orderNo, "", source, exitReason);
            if (!orderNo.isEmpty()) database.setSellSnapshotOrderNo(requestId, orderNo);
            logEvent("order_submitted", side + " " + request.ticker + " " + request.quantity + "주 · " + status);
            notifyChanged();
            return new OrderOutcome(requestId, orderNo, status.equals("ACCEPTED") ? "주문 접수 " + orderNo : "주문 확인 중");
        } catch (Exception e) {
            // an answer lost on the way (no answer, a server error) leaves the order for the reconciler; a refusal is a rejection
            boolean lost = !config.isVirtual() && (e instanceof java.io.IOException || describeError(e).matches("(?s).*HTTP (오류 )?5\\d\\d.*"));
            database.recordOrderAudit(requestId, ledger, side, request.ticker, request.quantity, request.price, orderType, config.mode.name(), lost ? "VERIFYING" : "REJECTED", "", describeError(e), source, exitReason);
            if (lost) return new OrderOutcome(requestId, "", "주문 확인 중");
            throw e;
        }
    }

    /** The broker's session errors reach the order screens as trading errors. */
    private JSONObject placeOrder(AccountConfig config, OrderRequest request) throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException, BrokerErrorException, app.market.TradingException {
        try {
            return broker.placeOrder(config, request);
        } catch (app.market.MarketDataException e) {
            throw new app.market.TradingException(e.getMessage(), e);
        }
    }

    private static String orderNumberOf(JSONObject response) {
        JSONObject output = response == null ? null : response.optJSONObject("output");
        // The output object is read when present, else the response itself. ODNO, odno and orderNo
        // are tried in that order and the result is trimmed; a null response gives "".
        JSONObject source = output == null ? (response == null ? new JSONObject() : response) : output;
        return source.optString("ODNO", source.optString("odno", source.optString("orderNo", ""))).trim();
    }

    /** Fills the whole order on the virtual book at the current public quote (a limit must be crossed) and records the fill. */
    private String fillVirtual(OrderRequest request, String requestId, String exitReason) {
        long price = 0L;
        // The last quote returned sets the price. With no quote it stays 0 and is still passed on.
        for (RealtimeQuote quote : publicMarket.fetchQuotes(List.of(request.ticker))) {
            onRealtimeQuote(quote);
            price = quote.price;
        }
        Position held = findPosition(request.ticker);
        // The name falls back from the holding to the name cache, a plan item, a scan result, and
        // finally the ticker.
        String name = held != null ? held.name : nameCache.getOrDefault(request.ticker, "");
        for (OrderPlanItem item : database.loadOrderPlanItems()) if (name.isEmpty() && item.ticker.equals(request.ticker)) name = item.name;
        for (ScanResult r : getScanResults()) if (name.isEmpty() && r.ticker.equals(request.ticker)) name = r.name;
        if (name.isEmpty()) name = request.ticker;
        // The whole quantity fills at once, and the stored book is replaced before the execution
        // is recorded.
        VirtualAccount.Fill fill = virtualAccount().execute(request, name, com.jalrorio.mobile.model.VirtualExecutionModel.immediateLimitPrice(request, price));
        putState("virtual_account", fill.account.toJson());
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(SEOUL);
        // "V" plus the next sequence value, so fills in one second still sort by key.
        String orderNo = "V" + virtualOrderSeq.incrementAndGet();
        database.setSellSnapshotOrderNo(requestId, orderNo);
        BrokerExecution execution = new BrokerExecution(orderNo, orderNo, now.format(DateTimeFormatter.BASIC_ISO_DATE), now.format(DateTimeFormatter.ofPattern("HHmmss")),
                request.ticker, name, displayNameOf(request.ticker), request.side == OrderRequest.Side.BUY ? "매수" : "매도", request.quantity, price, fill.amount, 0L, "", exitReason);
        database.syncBrokerExecutions(accountKey(), List.of(execution), fill.account.positions);
        // The cached snapshot becomes the filled book, unpriced until the next virtualSnapshot.
        snapshot = fill.account.snapshot();
        return orderNo;
    }

    /** Sends one plan item, marking it once so no other path sends it again. */
    public OrderOutcome executePlan(OrderPlanItem item, String source, boolean marketBuy, BooleanSupplier guard) throws java.io.IOException, InterruptedException, java.security.NoSuchAlgorithmException, JSONException, BrokerErrorException, app.market.TradingException {
        // markSendPending is the one-time claim: a second caller for the same item fails before
        // any order is built.
        if (!database.markSendPending(item.itemId)) throw new BrokerErrorException("이미 전송된 주문계획입니다.", false);
        String ledger = accountKey();
        // A market order carries price 0; a limit order uses the item's price.
        boolean market = PlanExecutionPolicy.usesMarketOrder(item, marketBuy);
        OrderRequest request = new OrderRequest("매수".equals(item.side) ? OrderRequest.Side.BUY : OrderRequest.Side.SELL, item.ticker, item.quantity, market ? 0L : item.price, market);
        database.updateOrderPlanStatus(item.itemId, "주문준비", item.reason, "");
        database.recordPlanDecision(item, "SUBMIT", ledger);
        try {
            OrderOutcome outcome = submitOrder(request, source, "매도".equals(item.side) ? TradeExitReason.forPlan(item) : "", item.itemId, guard);
            // "확인중" when no order number came back, "주문접수" with one.
            database.updateOrderPlanStatus(item.itemId, outcome.brokerOrderNumber.isEmpty() ? "확인중" : "주문접수", item.reason, outcome.brokerOrderNumber);
            // Virtual fills are already in the ledger, so the item's fills are settled now rather
            // than at the next syncOpenOrders.
            if (activeConfig().isVirtual()) database.reconcilePlanFills(ledger, item.itemId);
            return outcome;
        } catch (Exception e) {
            // Any failure, including a rejection, marks the item "실패" and is rethrown. A lost
            // answer returns normally and never gets here.
            database.updateOrderPlanStatus(item.itemId, "실패", describeError(e), "");
            throw e;
        }
    }

    /** Asks the broker for the day's orders and settles every order still unconfirmed. */
    public void syncOpenOrders() {
        AccountConfig config = activeConfig();
        String ledger = accountKey(config);
        if (!config.isVirtual()) {
            List<?> rows;
            try {
                rows = broker.fetchUnexecutedOrders(config, LocalDate.now(SEOUL).format(DateTimeFormatter.BASIC_ISO_DATE));
            } catch (java.io.IOException | InterruptedException | java.security.NoSuchAlgorithmException | JSONException e) {
                // Checked broker errors are rethrown unchecked, so runCycle and runAutoCleanup
                // stop at this point.
                throw new IllegalStateException(e.getMessage(), e);
            }
            ArrayList<BrokerOrderRecord> records = new ArrayList<>();
            for (Object row : rows) if (row instanceof BrokerOrderRecord) records.add((BrokerOrderRecord) row);
            // Each audit still pending for this ledger is matched against the day's records.
            for (OrderRecord order : OrderRecoveryReconciler.loadPendingOrders(database.getWritableDatabase(), ledger)) {
                OrderRecoveryReconciler.reconcileOrder(database, order, records, System.currentTimeMillis());
            }
            for (BrokerOrderRecord record : records) if (record.cancelled) database.markOrderCancelled(ledger, record, "증권사 취소 확인");
        }
        // Plan fills are reconciled for every account type, virtual included.
        database.reconcileAllPlanFills(ledger);
        notifyChanged();
    }

    public void refreshOrders() throws Exception {
        syncOpenOrders();
        refreshAccount();
    }

    /** End of session: expired plans and unsent runs close, unconfirmed orders are settled. */
    public int runAutoCleanup() {
        String ledger = accountKey();
        long dayStart = LocalDate.now(SEOUL).atStartOfDay(SEOUL).toInstant().toEpochMilli();
        // Orders are settled before plans close, so fills the broker knows count before anything
        // is cancelled.
        syncOpenOrders();
        database.closeExpiredPlans(ledger, dayStart);
        // closed sums the closed runs, expired intents and cancelled waiting orders; it is both
        // stored and returned.
        int closed = RebalanceStore.closeUnsubmittedRuns(database.getWritableDatabase(), ledger, false);
        closed += RebalanceStore.expireSubmittedIntents(database.getWritableDatabase(), ledger, dayStart);
        closed += database.cancelWaitingOrders("장 종료 정리로 대기 중인 주문계획을 취소했습니다.");
        HashSet<String> active = new HashSet<>();
        for (Position p : loadSnapshot().positions) active.add(p.ticker);
        for (OrderPlanItem item : database.loadOrderPlanItems()) active.add(item.ticker);
        // Held and planned tickers go to the pruning as active, with the day start.
        database.pruneStaleAppState(active, dayStart);
        database.checkOperationalStability(ledger, false);
        putState("session_close_cleanup_detail", "정리 " + closed + "건");
        notifyChanged();
        return closed;
    }

    public void onScheduledStop() {
        // Runs close and waiting plans are cancelled before automatic trading is switched off.
        RebalanceStore.closeUnsubmittedRuns(database.getWritableDatabase(), accountKey(), true);
        database.cancelWaitingOrders("거래 종료 예약으로 자동매매를 중지해 대기 중인 주문계획을 취소했습니다.");
        setAutoTradeEnabled(false);
    }

    // ── The automatic trading cycle ─────────────────────────────────────

    public void beginCycle() {
        // The start stamp that checkWatchdog measures.
        cycleStartedAt = System.currentTimeMillis();
        running = true;
    }

    /**
     * One cycle: settle orders, price the holdings, then send the plan items whose turn has come:
     * waiting items at once, conditional sells when the price reaches their trigger (손절 at or
     * below, 익절 at or above), conditional buys at or below their price.
     */
    public AutoTradeCycleResult runCycle(ScheduleGuard guard, boolean fresh) throws Exception {
        // Generation and context key are captured before any work, so later changes can be
        // compared against them.
        SessionGuard session = new SessionGuard(this, guard, sessionGeneration.get(), contextKey());
        syncOpenOrders();
        refreshAccount();
        refreshQuotes();
        ArrayList<OrderPlanItem> items = database.loadOrderPlanItems();
        // Items are tried in ascending priority value.
        items.sort((a, b) -> Integer.compare(PlanExecutionPolicy.executionPriority(a), PlanExecutionPolicy.executionPriority(b)));
        int planned = 0, actionable = 0, monitoring = 0, submitted = 0, guarded = 0, failed = 0;
        ArrayList<String> details = new ArrayList<>();
        // Decided once per cycle: automated orders enabled, session open and no exchange block for
        // AUTO routing.
        boolean ordersAllowed = isAutoOrderEnabled() && isSessionOpen()
                && app.market.ExchangeRouter.orderBlockReason(activeConfig(), OrderRequest.Exchange.AUTO, KoreaMarketSession.current()).isEmpty();
        String ledger = accountKey();
        // Today's bought tickers feed the same-day sell rule below.
        HashSet<String> boughtToday = database.loadBoughtTickers(ledger, LocalDate.now(SEOUL).format(DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now(SEOUL).atStartOfDay(SEOUL).toInstant().toEpochMilli());
        for (OrderPlanItem item : items) {
            // Only items with a positive quantity and status "대기" or "조건대기" count as planned.
            if (item.quantity <= 0 || !("대기".equals(item.status) || "조건대기".equals(item.status))) continue;
            planned++;
            // The virtual book fills a limit only at a quote that crosses it, so its waiting limits wait for that quote.
            boolean due = "대기".equals(item.status) && (!activeConfig().isVirtual() || PlanExecutionPolicy.usesMarketOrder(item, false)) || triggerReached(item);
            if (!due) {
                monitoring++;
                continue;
            }
            actionable++;
            // A ticker whose last order the broker has not yet confirmed gets no second order; a holding
            // bought today is not sold automatically unless its loss reaches the emergency rate.
            Position held = findPosition(item.ticker);
            // The session guard is checked per item, so a change during the loop holds back later
            // items; held items are only counted.
            if (!ordersAllowed || !session.getAsBoolean() || database.hasPendingOrder(ledger, item.ticker)
                    || AutoTradeSafetyPolicy.blocksSameDaySell(true, item.side, boughtToday.contains(item.ticker), held == null ? 0 : held.returnRate)) {
                guarded++;
                continue;
            }
            try {
                OrderOutcome outcome = executePlan(item, "자동매매", false, session);
                submitted++;
                details.add(item.name + " " + item.side + " " + item.quantity + "주 · " + outcome.message);
            } catch (Exception e) {
                // The failure is counted and logged and the loop goes on; executePlan has already
                // marked the item "실패".
                failed++;
                logEvent("auto_order_failed", item.ticker + " · " + describeError(e));
            }
        }
        // Written only when the loop completes; an exception in the settlement or refresh steps
        // skips it.
        putState("auto_trade_last_cycle_at", String.valueOf(System.currentTimeMillis()));
        return new AutoTradeCycleResult(planned, actionable, monitoring, submitted, guarded, failed, details);
    }

    private boolean triggerReached(OrderPlanItem item) {
        RealtimeQuote quote = quotes.get(item.ticker);
        Position held = findPosition(item.ticker);
        // The cached quote is preferred, then the holding's price. No price or a non-positive item
        // price never triggers.
        long price = quote != null ? quote.price : held != null ? held.currentPrice : 0L;
        if (price <= 0 || item.price <= 0) return false;
        if ("매수".equals(item.side)) return price <= item.price;
        // E.g. a buy at 10,000 triggers at 9,900. A sell with "손절" in its stage at 9,500 triggers
        // at 9,400, and any other sell at 11,000 triggers at 11,200.
        return "손절".equals(item.orderStage) || item.orderStage.contains("손절") ? price <= item.price : price >= item.price;
    }

    public void persistState() {
        putState("auto_trade_state_saved_at", String.valueOf(System.currentTimeMillis()));
        notifyChanged();
    }

    public void refreshHeartbeat() {
        // Read by hasActiveSession and isSessionStale.
        putState("auto_trade_heartbeat_at", String.valueOf(System.currentTimeMillis()));
    }

    /** A cycle that started more than five minutes ago without ending marks the loop stalled. */
    public void checkWatchdog() {
        // 300,000 ms, e.g. a cycle begun six minutes ago logs. cycleStartedAt is not reset, so
        // each later check logs again.
        if (running && cycleStartedAt > 0 && System.currentTimeMillis() - cycleStartedAt > 5L * 60_000L) {
            logEvent("auto_trade_watchdog", "자동매매 주기 지연");
        }
    }

    // ── Home summary ────────────────────────────────────────────────────

    public List<String> getStatusChips() {
        ArrayList<String> chips = new ArrayList<>();
        AccountConfig config = activeConfig();
        // Fixed order: account, operation mode, automatic trading state, market phase.
        chips.add(config.broker.label + " " + config.modeLabel());
        chips.add(currentOperationMode().label);
        chips.add(isAutoTradeRunning() ? "자동매매 실행 중" : "자동매매 꺼짐");
        chips.add(KoreaMarketSession.current().label);
        return chips;
    }

    public String buildSummary() {
        AccountSnapshot current = loadSnapshot();
        String pending = OrderRecoveryReconciler.buildPendingSummary(database.getWritableDatabase(), accountKey());
        // KOREA locale grouping prints 1234567 as "1,234,567원". A non-empty pending summary goes
        // on a second line.
        return String.format(java.util.Locale.KOREA, "총자산 %,d원 · 현금 %,d원 · 보유 %d종목 · 추천 %d개",
                current.totalValue, current.cash, current.positions.size(), getScanResults().size()) + (pending.isEmpty() ? "" : "\n" + pending);
    }

    public String errorDetails() {
        String sync = database.getAppState("sync_error");
        // A sync error wins; the market error shows only when sync_error is empty.
        return sync.isEmpty() ? database.getAppState("operation_market_error") : sync;
    }

    public boolean needsSync() {
        return isScanPending();
    }
}
