/*
 * Keeps JSON progress state for order plans and builds a retry queue for stocks whose data is
 * still pending, alongside small standalone helpers. buildPlanSummary creates the state object
 * with buy and sell totals and one record per plan holding only its version. markItemStatus then
 * sets stage flags on those records, and formatPlanSummary reports them through
 * countItemsWithFlag, so the summary must exist before any status can be recorded. buildRetryQueue
 * rebuilds the queue on each pass, keeping first-seen times from the previous queue, and
 * earliestNextRetryAt and isWithinLimit read the retry times it writes. The remaining methods
 * handle Bundle reads, string interleaving, wrapped failures, stream parsing, ad debug logging and
 * client construction chosen by factoryType.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import app.scoring.StockRecord;
import app.util4.AppUtils;

import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.google.android.gms.internal.ads.an;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.ot;
import com.google.android.gms.internal.ads.rx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import k3.h_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderPlanHelper {
    /**
     * Chooses the branch in createClient: 0, 2 and 3 build a client, 1 throws whatever the call on
     * obj returns, and any other value throws UnsupportedOperationException.
     */
    public final int factoryType;

    public OrderPlanHelper(final int factoryType) {
        this.factoryType=factoryType;
    }

    /**
     * Walks every entry of state's "items" object and counts those whose value under key reads as
     * true; with no "items" object the count is 0, and a missing key counts as not set.
     */
    public static int countItemsWithFlag(String key, JSONObject state) {
        int count = 0;
        JSONObject items = state.optJSONObject("items");
        if (items != null) {
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                JSONObject item = items.optJSONObject(keys.next());
                if (item.optBoolean(key, false)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The returned wrapper is the type rethrowIfFailure checks for, and its h field carries
     * exception back out.
     */
    public static final m4.c_2 wrapThrowable(Throwable exception) {
        return new m4.c_2(exception);
    }

    /**
     * Returns true only when the retry count parses to a positive int, the retry time parses to a
     * positive long and currentTime has reached it. For example, "3", "1000" and 1000 give true,
     * "0" gives false, and any unparseable string lands in the catch and gives false.
     */
    public static boolean isWithinLimit(String maxRetryCountString, String nextRetryAtString, long currentTime) {
        try {
            if (Integer.parseInt(maxRetryCountString) > 0) {
                if (Long.parseLong(nextRetryAtString) > 0) {
                    if (currentTime >= Long.parseLong(nextRetryAtString))
                        return true;
                }
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * From API 34 the typed lookup is delegated to r.b_2.a. Older versions read the value untyped
     * and return it only if it is an instance of clazz, so a missing key or wrong type gives null.
     */
    public static Object getParcelableCompat(Bundle bundle, String key, Class clazz) {
        if (Build.VERSION.SDK_INT >= 34) {
            return r.b_2.a(bundle, key, clazz);
        }
        Parcelable parcelable = bundle.getParcelable(key);
        if (clazz.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    // Alternates characters of both strings; the first may be at most one character longer.
    public static String interleave(String first, String second) {
        // For example, "abc" and "de" give "adbec", and "ab" and "ab" give "aabb". A first string
        // shorter than the second, or longer by two or more, is logged and gives null.
        int lengthDifference = first.length() - second.length();
        if (lengthDifference >= 0 && lengthDifference <= 1) {
            StringBuilder builder = new StringBuilder(first.length() + second.length());
            for (int i = 0; i < first.length(); i++) {
                builder.append(first.charAt(i));
                // Needed when first is one longer: its last character has no partner.
                if (second.length() > i) {
                    builder.append(second.charAt(i));
                }
            }
            return builder.toString();
        }
        cs.v("Invalid input received");
        return null;
    }

    /**
     * Returns the smallest next_retry_at. Entries that are not objects are skipped, and an object
     * without the field counts as 0, which pulls the minimum to 0. An empty array gives 0 rather
     * than Long.MAX_VALUE.
     */
    public static long earliestNextRetryAt(JSONArray failedItems) {
        long nextRetryAt = Long.MAX_VALUE;
        for (int i=0; i < failedItems.length(); i++) {
            JSONObject item = failedItems.optJSONObject(i);
            if (item != null)
                nextRetryAt = Math.min(nextRetryAt,item.optLong("next_retry_at",0));
        }
        return failedItems.length() == 0 ? 0 : nextRetryAt;
    }

    /**
     * Updates only the record for item.itemId whose "version" equals item.planVersion, so a stale
     * plan cannot mark a newer one. The status must be one of the four stages, and receivedAt must
     * not be older than the stored "<status>At" time. With priceAt 500, a report at 400 is ignored
     * and one at 500 overwrites. Returns true only when the flag was written.
     */
    public static boolean markItemStatus(JSONObject root, OrderPlanItem item,String status, boolean result, long receivedAt) throws JSONException {
        JSONObject state = root.optJSONObject("items");
        JSONObject record = state == null ? null : state.optJSONObject(item.itemId);

        if (record != null && record.optInt("version", -1) == item.planVersion) {
            boolean okStatus = "price".equals(status)
                    ||  "final".equals(status)
                    ||  "accepted".equals(status)
                    ||  "filled".equals(status);

            if (okStatus && receivedAt >= record.optLong(status + "At", 0L)) {
                record
                        .put(status, result)
                        .put(status+"At", receivedAt);
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps input in d6.a_2 unless it already is one, parses through c6.a_2.a and builds the
     * result with c6.a_2.b. The reader held in call.j is closed only once the first call has
     * returned.
     */
    public static e6.g_2 readDocument(InputStream input) throws IOException {
        d6.a_2 jsonReader;
        Charset charset = c6.a_2.a;
        if (input instanceof d6.a_2) {
            int useCount = d6.a_2.o;
            jsonReader = (d6.a_2) input;
        } else {
            jsonReader = new d6.a_2(new d6.e_2(input));
        }
        f6.d0_2 holder = new f6.d0_2(new f6.c_2());
        v3.e_2 call = null;
        try {
            call = c6.a_2.a(jsonReader, holder);
            return c6.a_2.b(call, holder);
        } finally {
            if (call != null)
                ((d6.a_2) call.j).close();
        }
    }

    /**
     * Turns the current records into queue entries that hold a reason and a next retry time.
     * Records with nothing pending are dropped. Previous entries whose ticker no longer appears
     * are carried over with a fresh five-minute retry.
     */
    public static JSONArray buildRetryQueue(
            final java.util.ArrayList<StockRecord> records, Map<String, String> sourceFailures,
            final JSONArray previousQueue, long nowMillis) throws JSONException {

        // Indexes the previous queue by ticker. A repeated ticker keeps its last entry, and an
        // entry without a ticker is keyed under the empty string.
        JSONObject previousItems = new JSONObject();
        for (int i = 0; i < previousQueue.length(); i++) {
            JSONObject item = previousQueue.optJSONObject(i);
            if (item != null) {
                previousItems.put(item.optString("ticker"), item);
            }
        }

        JSONArray output = new JSONArray();
        java.util.Set<String> seenTickers = new java.util.HashSet<>();
        for (StockRecord record : records) {
            String ticker = record.ticker;
            java.util.Set<String> fields = record.reasons;
            // Added before the skips below, so an excluded or fully up-to-date ticker also stops
            // its old entry from being carried over at the end.
            seenTickers.add(ticker);

            // Shares of zero or less bypass the market-cap check.
            boolean excludedByMarketCap = record.shares > 0 && !RecommendationPolicy.hasEligibleMarketCap(record.shares);
            if (excludedByMarketCap) {
                continue;
            }

            String errorCode;
            String reason;
            // For invalid records the reason lists the record's reasons, prefixed by the
            // trading-halt text when excluded and by the required-value text otherwise.
            if (!record.isValid()) {
                errorCode = "";
                reason = (record.excluded ? "거래정지 · 미제공 자료 재확인 · " : "필수값 확인 · ") + String.join(", ", fields);
            } else if (AppUtils.isFreshForDate(record.technical, nowMillis)
                    && record.technical.hasValidPriceLevels()) {
                // Fresh data with valid price levels leaves the reason empty, so the record is
                // skipped below.
                errorCode = "";
                reason = "";
            } else {
                // The three known source failure codes map to fixed texts. Any other non-empty
                // code becomes the reason verbatim.
                String cause = sourceFailures.getOrDefault(record.ticker, "");
                errorCode = cause;
                if ("DAILY_OHLC_INCONSISTENT".equals(cause)) {
                    reason = "일봉 가격 범위 불일치 · 원본 재수집 대기";
                } else if ("DAILY_DUPLICATE_CONFLICT".equals(cause)) {
                    reason = "동일 일자 일봉 충돌 · 원본 재수집 대기";
                } else if ("DAILY_REQUIRED_MISSING".equals(cause)) {
                    reason = "일봉 필수값 누락 · 원본 재수집 대기";
                } else {
                    reason = cause;
                }
                // With no source failure, the technical status picks the text: null data,
                // PRICE_SHORT, PRICE_FLAT, or anything else.
                if (reason.isEmpty()) {
                    if (record.technical == null) {
                        reason = "일봉 재수집 대기";
                    } else if ("PRICE_SHORT".equals(record.technical.status)) {
                        reason = "일봉 이력 부족 · 추가 이력 조회 대기";
                    } else if ("PRICE_FLAT".equals(record.technical.status)) {
                        reason = "거래 이력 확인 대기";
                    } else {
                        reason = "최신 일봉 재수집 대기";
                    }
                }
            }
            if (reason.isEmpty()) {
                continue;
            }

            JSONObject previous = previousItems.optJSONObject(record.ticker);
            java.util.List<String> missingFields = new java.util.ArrayList<>(fields);
            // Keeps the time the ticker first entered the queue across passes. A new ticker, or an
            // entry without the field, starts at nowMillis.
            long firstSeenAt = previous == null ? nowMillis : previous.optLong("first_seen_at", nowMillis);
            long nextRetryAt;
            // These prefixes match the PRICE_SHORT and PRICE_FLAT fallback texts. Those wait for a
            // later session instead of retrying in five minutes.
            if (reason.startsWith("일봉 이력 부족") || reason.startsWith("거래 이력 확인")) {
                // Retry at 16:25 Seoul time on the next potential trading day.
                ZoneId seoul = ZoneId.of("Asia/Seoul");
                ZonedDateTime now = Instant.ofEpochMilli(nowMillis).atZone(seoul);
                LocalDate date = now.toLocalDate();
                // At 16:24 the retry stays today, while from 16:25 it moves to tomorrow. The loop
                // below then advances day by day until the calendar accepts the date.
                if (!now.toLocalTime().isBefore(LocalTime.of(16, 25))) {
                    date = date.plusDays(1L);
                }
                while (!KoreaTradingCalendar.isPotentialTradingDay(date)) {
                    date = date.plusDays(1L);
                }
                nextRetryAt = date.atTime(16, 25).atZone(seoul).toInstant().toEpochMilli();
            } else {
                // 300_000 ms is five minutes.
                nextRetryAt = nowMillis + 300_000L;
            }
            JSONObject queueItem = new JSONObject()
                    .put("ticker", record.ticker)
                    .put("name", record.name)
                    .put("market", record.market)
                    .put("status", "자료 수집 대기")
                    .put("reason", reason)
                    .put("error_code", errorCode)
                    .put("missing_fields", new JSONArray(missingFields))
                    .put("source_time", record.industry)
                    .put("received_at", record.pivot)
                    .put("first_seen_at", firstSeenAt)
                    .put("last_checked_at", nowMillis)
                    .put("next_retry_at", nextRetryAt);
            output.put(queueItem);
        }
        // Each carried-over entry is copied through a toString round trip, so previousQueue itself
        // is not modified. first_seen_at and the other fields are kept, and only the reason and
        // retry time change.
        for (int i = 0; i < previousQueue.length(); i++) {
            JSONObject previous = previousQueue.optJSONObject(i);
            if (previous != null && !seenTickers.contains(previous.optString("ticker"))) {
                JSONObject item = new JSONObject(previous.toString())
                        .put("reason", "전체 목록에서 미확인 · 다음 수집에서 재확인")
                        .put("next_retry_at", nowMillis + 300_000L);
                output.put(item);
            }
        }
        return output;
    }

    /**
     * Counts "매수" as a buy and every other side, null included, as a sell. A repeated itemId is
     * counted twice but keeps only its last version.
     */
    public static JSONObject buildPlanSummary(List<OrderPlanItem> plans) throws JSONException {
        int b = 0, s = 0;
        JSONObject i = new JSONObject();

        for (OrderPlanItem plan : plans) {
            if ("매수".equals(plan.side))
                b++;
            else
                s++;

            i.put(plan.itemId, new JSONObject().put("version", plan.planVersion));
        }

        return new JSONObject().put("buyPlans", b).put("sellPlans", s).put("items", i);
    }

    /**
     * Shows the buy and sell totals, then how many items markItemStatus has flagged at each stage.
     * Missing totals read as 0.
     */
    public static String formatPlanSummary(JSONObject state) {
        return "계획 매수 "
                + state.optInt("buyPlans") + "/매도 "
                + state.optInt("sellPlans")
                + " · 가격통과 "
                + countItemsWithFlag("price", state)
                + " · 최종검증 "
                + countItemsWithFlag("final", state)
                + " · 접수 "
                + countItemsWithFlag("accepted", state)
                + " · 체결확인 "
                + countItemsWithFlag("filled", state)
                + " (이번 판단·미확인 제외)";
    }

    /**
     * A wrapper from wrapThrowable has its stored throwable thrown unchanged, checked or not. Any
     * other value, null included, returns normally.
     */
    public static final void rethrowIfFailure(Object obj) {
        if (obj instanceof m4.c_2) {
            OrderPlanHelper.<RuntimeException>throwUnchecked(((m4.c_2) obj).h);
        }
    }

    // Throws any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails, and choosing RuntimeException at
        // the call site avoids a throws clause.
        throw (T) thrown;
    }

    /**
     * Runs only when the an.a.q() flag is true. It stops if reading the developer setting fails
     * (after logging), if developer settings are off, or if debug logging is already on. Otherwise
     * it hands the task from rx(context).k() to ot.j.
     */
    public static void updateAdDebugLogging(Context context) {
        Object lock = t2.f.b;
        if (((Boolean) an.a.q()).booleanValue()) {
            boolean isDevSettingsEnabled = false;
            try {
                if (Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0) {
                    isDevSettingsEnabled = true;
                }
            } catch (Exception e) {
                t2.i_2.g("Fail to determine debug setting.", e);
                return;
            }
            if (!isDevSettingsEnabled) {
                return;
            }

            boolean isDebugLoggingAlreadyEnabled;
            // t2.f.c is read while holding t2.f.b, so the check sees a consistent value.
            synchronized (t2.f.b) {
                isDebugLoggingAlreadyEnabled = t2.f.c;
            }
            if (isDebugLoggingAlreadyEnabled) {
                return;
            }
            g4.a_2 task = new rx(context).k();
            int ignored = s2.d0_2.b;
            t2.i_2.e("Updating ad debug logging enablement.");
            ot.j(task, "AdDebugLogUpdater.updateEnablement", ay.h);
        }
    }

    /**
     * For 0, the extras carry fixed sign-in defaults, and a session id is added only when
     * clientSettings.m is set. For other values except 1, both callbacks are cast to l3.i_2 before
     * the inner switch, so a wrong callback type fails with ClassCastException even for an
     * unsupported factoryType.
     */
    public k3.c_2 createClient(Context context, Looper looper, o2.n_2 clientSettings, Object obj, k3.g_2 connectionCallbacks, h_2 failedListener) {
        switch (this.factoryType) {
            case 0:
                a4.a_2 options = (a4.a_2)obj;
                final Integer sessionId = (Integer)clientSettings.m;
                final Bundle extras = new Bundle();

                extras.putParcelable("com.google.android.gms.signin.internal.clientRequestedAccount", null);
                if (sessionId != null) {
                    extras.putInt("com.google.android.gms.common.internal.ClientSettings.sessionId", (int)sessionId);
                }

                extras.putBoolean("com.google.android.gms.signin.internal.offlineAccessRequested", false);
                extras.putBoolean("com.google.android.gms.signin.internal.idTokenRequested", false);
                extras.putString("com.google.android.gms.signin.internal.serverClientId", null);
                extras.putBoolean("com.google.android.gms.signin.internal.usePromptModeForAuthCode", true);
                extras.putBoolean("com.google.android.gms.signin.internal.forceCodeForRefreshToken", false);
                extras.putString("com.google.android.gms.signin.internal.hostedDomain", null);
                extras.putString("com.google.android.gms.signin.internal.logSessionId", null);
                extras.putBoolean("com.google.android.gms.signin.internal.waitForAccessTokenRefresh", false);
                return new b4.a_2(context, looper, clientSettings, extras, connectionCallbacks, failedListener);
            case 1:
                throw h2.h_2.e(obj);
            default:
                l3.i_2 clientConnectedCallbacks = (l3.i_2)connectionCallbacks;
                l3.i_2 clientFailedCallbacks = (l3.i_2)failedListener;
                m3.h_2 client;
                switch (this.factoryType) {
                    case 2:
                        m3.n_2 baseClientBuilder = (m3.n_2)obj;
                        client = new o3.c_2(context, looper, clientSettings, baseClientBuilder, clientConnectedCallbacks, clientFailedCallbacks);
                        break;
                    case 3:
                        k3.a_2 disableParcelFileDescriptorCloseOptions = (k3.a_2)obj;
                        // Case 3 passes the fixed value 300 along with the settings and callbacks.
                        client = new v3.b_2(context, looper, 300, clientSettings, clientConnectedCallbacks, clientFailedCallbacks);
                        break;
                    default:
                        throw new UnsupportedOperationException("buildClient must be implemented");
                }
                return client;
        }
    }
}
