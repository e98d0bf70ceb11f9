/*
 * Remembers, for one day, the first positive quantity seen for each eligible staged buy item.
 * These are kept as JSON under "items", keyed by item id. The constructor drops stored state that
 * fails to parse or whose "day" differs, so each new day starts empty. restore records a quantity
 * on first sight and afterwards rewrites drifted items back to it. toJson returns the state for
 * the caller to persist and pass in again.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import org.json.JSONException;
import org.json.JSONObject;

public final class BuyIntentBook {
    private final JSONObject value;

    public BuyIntentBook(String storedJson, String day) {
        JSONObject parsed;
        try { parsed = new JSONObject(storedJson); } catch (Exception ignored) { parsed = new JSONObject(); }
        value = day.equals(parsed.optString("day")) ? parsed : new JSONObject();
        try {
            value.put("day", day);
            if (value.optJSONObject("items") == null) value.put("items", new JSONObject());
        } catch (JSONException e) {
            cs.throwRuntime(e);
            throw null;
        }
    }

    public OrderPlanItem restore(OrderPlanItem item) {
        // Only unsubmitted, still pending staged AI buys are tracked.
        if (!"AI_BUY_STAGE".equals(item.source) || !"매수".equals(item.side) || !item.brokerOrderId.isEmpty()
                || (!"대기".equals(item.status) && !"조건대기".equals(item.status)
                && !"보류".equals(item.status) && !"재시도대기".equals(item.status))) return item;
        JSONObject items = value.optJSONObject("items");
        // optLong yields 0 for an unknown id, so 0 means no intent has been saved yet.
        long saved = items.optLong(item.itemId, 0L);
        // New intents are stored only while the book holds fewer than 512 entries.
        if (saved <= 0L && item.quantity > 0L && items.length() < 512) {
            saved = item.quantity;
            try { items.put(item.itemId, saved); } catch (JSONException e) { cs.throwRuntime(e); return null; }
        }
        // The Long.MAX_VALUE / price check keeps saved * price from overflowing. Example: saved
        // 10, item quantity 7 and price 5,000 return a copy with quantity 10, amount 50,000,
        // status 대기 and an empty broker order id.
        if (saved > 0L && item.quantity != saved && item.price > 0L && saved <= Long.MAX_VALUE / item.price) {
            // Same item with the stored quantity, reset to pending.
            return new OrderPlanItem(item.itemId, item.planId, item.planVersion, item.ticker,
                    item.name, item.side, item.action, item.orderStage, item.orderTag,
                    item.targetWeight, saved, item.price, saved * item.price,
                    "대기", item.reason, item.engineId, item.source, "", item.createdAt);
        }
        return item;
    }

    public String toJson() { return value.toString(); }
}
