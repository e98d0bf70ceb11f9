/*
 * Keeps the buy prices chosen for each ticker and stage during one trading day, in a JSON object
 * whose prices map is keyed like ticker:stage. The constructor keeps stored state only when its
 * session matches the trading day and, when no state was given, seeds prices from pending plan
 * items. resolvePrice returns a stored price or computes and stores one, findEntry matches a price
 * back to its stored entry, and store never replaces a positive price.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.EntryPricePolicy;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.StrategyEntryPolicy;
import com.google.android.gms.internal.ads.cs;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryPriceState {
    public final JSONObject state;

    public EntryPriceState(String rawState, String tradingDay,
                    List<OrderPlanItem> planItems, long windowStart, long windowEnd) {
        JSONObject parsed;
        try {
            // Any parse failure falls back to an empty object, which then fails the session check.
            parsed = new JSONObject(rawState);
        } catch (Exception error) {
            parsed = new JSONObject();
        }
        // State from another trading day is dropped and replaced with a fresh session and empty
        // prices.
        boolean reuse = tradingDay.equals(parsed.optString("session"));
        JSONObject loaded = reuse ? parsed : new JSONObject();
        state = loaded;
        try {
            if (!reuse) {
                state.put("session", tradingDay).put("prices", new JSONObject());
            }
            // Seeding happens only when no raw state was passed, not when stale state was
            // discarded.
            if (rawState == null || rawState.isEmpty()) {
                // Seed prices from pending AI buy-stage orders not yet sent to the broker.
                for (OrderPlanItem candidate : planItems) {
                    if ("AI_BUY_STAGE".equals(candidate.source) && "매수".equals(candidate.side)
                            && candidate.brokerOrderId.isEmpty()
                            && candidate.createdAt >= windowStart
                            && candidate.createdAt <= windowEnd
                            && ("대기".equals(candidate.status) || "조건대기".equals(candidate.status)
                            || "보류".equals(candidate.status) || "재시도대기".equals(candidate.status))) {
                        // The second-stage label maps to stage 2, anything else to stage 1;
                        // windowEnd is stored as the time.
                        store(candidate.ticker, "2차".equals(candidate.orderStage) ? 2 : 1, candidate.price, windowEnd);
                    }
                }
            }
        } catch (JSONException error) {
            cs.throwRuntime(error);
            // Aborts construction after reporting the error.
            throw null;
        }
    }

    public final StrategyEntryPolicy.Entry findEntry(String ticker, long entryPrice) {
        JSONObject prices = state.optJSONObject("prices");
        // Stage 1 is checked before stage 2, so when both hold the same price the stage 1 method
        // and trigger are returned.
        for (int stage = 1; stage <= 2; stage++) {
            JSONObject stored = prices == null ? null : prices.optJSONObject(ticker + ":" + stage);
            if (stored != null && stored.optLong("price") == entryPrice) {
                return new StrategyEntryPolicy.Entry(stored.optString("method", "PULLBACK"),
                        stored.optLong("trigger", entryPrice), entryPrice);
            }
        }
        return new StrategyEntryPolicy.Entry("PULLBACK", entryPrice, entryPrice);
    }

    public final long resolvePrice(String ticker, int stage, long entryPrice, double effectiveRate, long at) {
        String key = ticker + ":" + stage;
        JSONObject prices = state.optJSONObject("prices");
        JSONObject stored = prices == null ? null : prices.optJSONObject(key);
        if (stored != null && stored.optLong("price") > 0L) {
            return stored.optLong("price");
        }
        long price = stage == 2
                ? EntryPricePolicy.secondBuyPrice(entryPrice, effectiveRate)
                : EntryPricePolicy.firstBuyPrice(entryPrice, effectiveRate);
        store(ticker, stage, price, at);
        return price;
    }

    public final void store(String ticker, int stage, long price, long at) {
        // A zero or negative price is never stored, so resolvePrice computes it again on every
        // call.
        if (price <= 0L) {
            return;
        }
        try {
            JSONObject prices = state.optJSONObject("prices");
            if (prices == null) {
                prices = new JSONObject();
                state.put("prices", prices);
            }
            String key = ticker + ":" + stage;
            JSONObject existing = prices.optJSONObject(key);
            // The first positive price for a key wins; later stores for that key are ignored.
            if (existing == null || existing.optLong("price") <= 0L) {
                prices.put(key, new JSONObject().put("price", price).put("at", at));
            }
        } catch (JSONException error) {
            cs.throwRuntime(error);
        }
    }
}
