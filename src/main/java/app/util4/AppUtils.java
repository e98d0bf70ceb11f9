/*
 * Static helpers of three kinds: Android compatibility shims, coroutine continuation plumbing, and
 * trading-date and snapshot freshness rules for stock scoring. The date helpers build on one
 * another: tradingDateOf maps a time to a Seoul trading date, isWithinWeek and isFreshForDate use
 * it to judge a TechnicalSnapshot, and buildTrendJson and sortAndFilterIds apply that freshness to
 * trend records and refresh lists, with countTradingDaysBetween measuring gaps between dates. The
 * continuation helpers cache a dispatcher wrapper on an InterceptedContinuation and start suspend
 * functions with a matching start continuation. The class's own mutable state is the instant-app
 * cache pair, read and written only inside the synchronized isInstantAppCached.
 */
package app.util4;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;
import android.window.BackEvent;

import app.scoring.StockRecord;
import app.scoring.TechnicalSnapshot;
import app.scoring.TickerVolumeLookup;

import backnav.BackEventInfo;

import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.PerformanceTradingPolicy;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.vu;

import continuation.BaseContinuation;
import continuation.InterceptedContinuation;

import coroutine.ContinuationHandle;
import coroutine.EmptyExecutionContext;
import coroutine.ExecutionContext;
import coroutine.Interceptor;

import dispatch.Dispatcher;

import dispatched.DispatchedWrapper;

import functions.SuspendFunction;

import intrinsics.ContextStartContinuation;
import intrinsics.RestrictedStartContinuation;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import platform.PlatformSdk;

import providers.ProviderWrapper;
import providers.SerializableProviderWrapper;
import providers.ValueProvider;

import reflection.SuppressedReflection;

import runtime.CoroutineDebug;

public abstract class AppUtils {
    /**
     * Application context the cached instant-app answer belongs to; compared by identity.
     */
    public static Context appContext;
    /**
     * Cached isInstantApp result for appContext; null means not yet computed.
     */
    public static Boolean instantAppCache;

    /**
     * Copies a platform BackEvent into BackEventInfo in the order swipe edge, progress, x, y,
     * frame time; getFrameTimeMillis exists only from API 36, so older devices report 0.
     */
    public static BackEventInfo convertBackEvent(BackEvent backEvent) {
        float touch_x = backEvent.getTouchX();
        float touch_y = backEvent.getTouchY();
        float progress = backEvent.getProgress();
        int swipe_edge = backEvent.getSwipeEdge();
        return new BackEventInfo(swipe_edge, progress, touch_x, touch_y, Build.VERSION.SDK_INT >= 36 ? backEvent.getFrameTimeMillis() : 0L);
    }

    public static void addSuppressedCompat(Throwable throwable, Throwable suppressed) {
        // Self-suppression is skipped because Throwable.addSuppressed rejects it with
        // IllegalArgumentException.
        if (throwable != suppressed) {
            // A null SDK level falls through to the direct call below.
            Integer sdkInt = PlatformSdk.sdkInt;
            // Below API 19 addSuppressed is reached through reflection
            if (sdkInt != null && sdkInt.intValue() < 19) {
                Method method = SuppressedReflection.addSuppressed;
                // If reflection could not resolve the method, the suppressed throwable is dropped
                // without error.
                if (method != null) {
                    try {
                        method.invoke(throwable, suppressed);
                    } catch (Throwable e) {
                        // sneakyThrow itself throws, so the caught exception propagates unchanged,
                        // checked ones included; the throw only ends the statement.
                        throw sneakyThrow(e);
                    }
                    return;
                }
                return;
            }
            throwable.addSuppressed(suppressed);
        }
    }

    public static LocalDate tradingDateOf(long timeMillis) {
        // The Asia/Seoul zone makes the result independent of the device time zone.
        ZonedDateTime zonedTime = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.of("Asia/Seoul"));
        LocalDate localDate = zonedTime.toLocalDate();
        // Before 16:20 Seoul time the date rolls back a day, then back to the nearest potential trading day
        if (zonedTime.toLocalTime().isBefore(LocalTime.of(16, 20))) {
            localDate = localDate.minusDays(1L);
        }
        // Example: a time at 10:00 Seoul first becomes the previous calendar day, then steps back
        // until KoreaTradingCalendar accepts a day; at 16:20 or later the same day is kept if
        // accepted.
        while (!KoreaTradingCalendar.isPotentialTradingDay(localDate)) {
            localDate = localDate.minusDays(1L);
        }
        return localDate;
    }

    /**
     * Returns the WebView provider's support-library factory as an InvocationHandler, loading the
     * glue class through the class loader holding the WebView implementation.
     */
    public static InvocationHandler getWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Object invoke;
        ClassLoader classLoader;
        // From API 28 that loader is public; earlier it is taken from the object returned by the
        // hidden static WebView.getFactory.
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebView.getWebViewClassLoader();
        } else {
            try {
                Method declaredMethod = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                declaredMethod.setAccessible(true);
                invoke = declaredMethod.invoke(null, new Object[0]);
            } catch (NoSuchMethodException e) {
                // Reflection failures in the pre-28 branch surface as unchecked RuntimeException,
                // unlike the declared checked exceptions of the lookup below.
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            classLoader = invoke.getClass().getClassLoader();
        }
        // The class is loaded without initialization; a result that is not an InvocationHandler
        // fails the cast.
        Object factory = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
        return (InvocationHandler) factory;
    }

    // Wraps the continuation with its dispatcher once and caches the result
    public static ContinuationHandle intercepted(ContinuationHandle continuation) {
        // Anything that is not an InterceptedContinuation has no cache slot and is returned as is.
        InterceptedContinuation impl = continuation instanceof InterceptedContinuation ? (InterceptedContinuation) continuation : null;
        if (impl == null) {
            return continuation;
        }
        ContinuationHandle intercepted = impl.intercepted;
        if (intercepted == null) {
            // The element under Interceptor.KEY must be a Dispatcher, or the cast throws
            // ClassCastException.
            Dispatcher dispatcher = (Dispatcher) impl.getContext().get(Interceptor.KEY);
            // Without a dispatcher the continuation caches itself, which releaseIntercepted treats
            // as nothing to release.
            intercepted = dispatcher != null ? new DispatchedWrapper(dispatcher, impl) : impl;
            impl.intercepted = intercepted;
        }
        return intercepted;
    }

    public static boolean isFreshForDate(TechnicalSnapshot technicalSnapshot, long nowMillis) {
        // Null, unready or week-old snapshots are never fresh.
        if (!isWithinWeek(technicalSnapshot, nowMillis)) {
            return false;
        }
        // Without a candle date a snapshot stays fresh for six hours
        if (technicalSnapshot.lastCandleDate.isEmpty()) {
            return nowMillis - technicalSnapshot.updatedAt <= 21600000L;
        }
        // With a candle date, fresh means the candle is for the current trading date, compared in
        // yyyyMMdd (BASIC_ISO_DATE) form.
        return technicalSnapshot.lastCandleDate.equals(tradingDateOf(nowMillis).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    public static synchronized boolean isInstantAppCached(Context context) {
        boolean isInstantApp;
        Context applicationContext = context.getApplicationContext();
        // The cache hits only when the stored context is the same object as this call's
        // application context.
        if (appContext != null && instantAppCache != null && appContext == applicationContext) {
            Boolean cached = instantAppCache;
            return cached.booleanValue();
        }
        instantAppCache = null;
        // The check is made afresh when nothing is cached or the context changed.
        isInstantApp = applicationContext.getPackageManager().isInstantApp();
        instantAppCache = Boolean.valueOf(isInstantApp);
        appContext = applicationContext;
        return isInstantApp;
    }

    public static boolean isWithinWeek(TechnicalSnapshot technicalSnapshot, long nowMillis) {
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week; a zero or future updatedAt makes the
        // snapshot not current.
        return technicalSnapshot != null && technicalSnapshot.isReady() && technicalSnapshot.updatedAt > 0 && nowMillis >= technicalSnapshot.updatedAt && nowMillis - technicalSnapshot.updatedAt <= 604800000L;
    }

    /**
     * Produces the next trend record for a ticker from the previous one, stored as episode, ISO
     * date, broken count (0 to 2) and known flag.
     */
    public static JSONObject buildTrendJson(JSONObject previous, long episode, TechnicalSnapshot snapshot, String ticker, long nowMillis) throws JSONException {
        boolean wasBroken;
        // Unusable data yields an unknown record with no episode or date, so the next call starts
        // a new record.
        if (!isFreshForDate(snapshot, nowMillis) || !PerformanceTradingPolicy.trendKnown(snapshot, ticker) || snapshot.lastCandleDate.isEmpty()) {
            return new JSONObject().put("broken", 0).put("known", false);
        }
        LocalDate candleDate = LocalDate.parse(snapshot.lastCandleDate, DateTimeFormatter.BASIC_ISO_DATE);
        String previousDate = previous.optString("date");
        int broken = PerformanceTradingPolicy.trendIntact(snapshot, ticker) ? 0 : 1;
        // Same episode and date: the stored count stays unless the broken/intact state flipped.
        // Example: stored 2 and still broken returns previous itself; stored 2 and now intact
        // returns a copy with broken 0.
        if (previous.optLong("episode") == episode && previousDate.equals(candleDate.toString())) {
            wasBroken = previous.optInt("broken") > 0;
            if (wasBroken == (broken > 0)) {
                return previous;
            }
            return new JSONObject(previous.toString()).put("broken", broken).put("known", true);
        }
        // A break on the next trading day of the same episode counts up, at most to 2
        if (broken > 0 && previous.optLong("episode") == episode && !previousDate.isEmpty()) {
            // Dates are written by LocalDate.toString, so LocalDate.parse reads them back.
            // Example: broken 1 on one trading day and broken again on the next gives 2, a third
            // gives min(2, 3) = 2; a larger gap stays at 1.
            wasBroken = countTradingDaysBetween(LocalDate.parse(previousDate), candleDate) == 1;
            if (wasBroken) {
                broken = Math.min(2, previous.optInt("broken") + 1);
            }
        }
        // A new date or episode, or an intact trend, starts a fresh record with broken 0 or 1
        // unless counted up above.
        return new JSONObject().put("episode", episode).put("date", candleDate.toString()).put("broken", broken).put("known", true);
    }

    /**
     * Returns the tickers whose snapshots need refreshing, exploration tickers first; each ticker
     * appears at most once.
     */
    public static ArrayList sortAndFilterIds(ArrayList allRecords, HashMap snapshots, HashSet explorationTickers, HashMap sleepRadarHits, long nowMillis) {
        ArrayList candidates = new ArrayList();
        Iterator it = allRecords.iterator();
        while (it.hasNext()) {
            StockRecord stockRecord = (StockRecord) it.next();
            TechnicalSnapshot technicalSnapshot = (TechnicalSnapshot) snapshots.get(stockRecord.ticker);
            // isFreshForDate is false for a missing snapshot, so hasValidPriceLevels is never
            // called on null; fresh snapshots with valid price levels are skipped.
            if (isFreshForDate(technicalSnapshot, nowMillis) && technicalSnapshot.hasValidPriceLevels()) {
                continue;
            }
            // Values must be Long millisecond times; an absent ticker counts as 0, which never
            // blocks.
            long lastHit = (Long) sleepRadarHits.getOrDefault(stockRecord.ticker, 0L);
            // Skip tickers hit within the last five minutes
            if (lastHit > 0 && nowMillis >= lastHit && nowMillis - lastHit < 300000L) {
                continue;
            }
            candidates.add(stockRecord);
        }
        // Ordered by the long key TickerVolumeLookup derives from sleepRadarHits; List.sort is
        // stable, so ties keep input order.
        candidates.sort(Comparator.comparingLong(new TickerVolumeLookup(sleepRadarHits)));
        // Exploration tickers first, then the remaining ones in sorted order
        ArrayList result = new ArrayList();
        Iterator it2 = candidates.iterator();
        while (it2.hasNext()) {
            StockRecord stockRecord2 = (StockRecord) it2.next();
            if (explorationTickers.contains(stockRecord2.ticker)) {
                result.add(stockRecord2.ticker);
            }
        }
        Iterator it3 = candidates.iterator();
        while (it3.hasNext()) {
            StockRecord stockRecord3 = (StockRecord) it3.next();
            String str = stockRecord3.ticker;
            // This check also drops duplicate tickers from repeated records, keeping the first
            // position.
            if (!result.contains(str)) {
                result.add(str);
            }
        }
        return result;
    }

    /**
     * Counts potential trading days after from up to and including to; from == to gives 0. Null,
     * reversed or over-ten-year ranges return -1, which also bounds the loop.
     */
    public static int countTradingDaysBetween(LocalDate from, LocalDate to) {
        if (from == null || to == null || from.isAfter(to) || from.plusYears(10L).isBefore(to)) {
            return -1;
        }
        int count = 0;
        for (LocalDate day = from.plusDays(1L); !day.isAfter(to); day = day.plusDays(1L)) {
            if (KoreaTradingCalendar.isPotentialTradingDay(day)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks RestrictedStartContinuation for an empty context and ContextStartContinuation, which
     * carries the context, otherwise; the arity check requires a two-argument function (receiver
     * plus continuation).
     */
    public static <R> Object startRestrictedSuspension(SuspendFunction suspendFunction, R receiver, ContinuationHandle completion) {
        ExecutionContext context = completion.getContext();
        BaseContinuation startContinuation;
        if (context == EmptyExecutionContext.INSTANCE) {
            startContinuation = new RestrictedStartContinuation(completion);
            if (completion.getContext() != EmptyExecutionContext.INSTANCE) {
                cs.v("Coroutines with restricted suspension must have EmptyCoroutineContext");
                throw null;
            }
        } else {
            startContinuation = new ContextStartContinuation(completion, context);
        }
        CoroutineDebug.checkArity(2, suspendFunction);
        return suspendFunction.invoke(receiver, startContinuation);
    }

    public static <T> T runWithLaxStrictMode(Context context, Callable<T> callable) {
        try {
            StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
            try {
                // The widened policy is built from the current one, so only disk reads and writes
                // are relaxed.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitDiskReads().permitDiskWrites().build());
                return callable.call();
            } finally {
                // Restored in finally so the caller's policy returns even when callable throws.
                StrictMode.setThreadPolicy(threadPolicy);
            }
        } catch (Throwable e) {
            Log2.d("Unexpected exception.", e);
            vu.a(context).c("StrictModeUtil.runWithLaxStrictMode", e);
            return null;
        }
    }

    public static <T> ValueProvider wrapForSerialization(ValueProvider provider) {
        // Existing wrappers are returned unchanged so providers are not wrapped twice;
        // Serializable providers get SerializableProviderWrapper, the rest ProviderWrapper.
        return provider instanceof ProviderWrapper ? (ProviderWrapper) provider : provider instanceof SerializableProviderWrapper ? (SerializableProviderWrapper) provider : provider instanceof Serializable ? new SerializableProviderWrapper(provider) : new ProviderWrapper(provider);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
