/*
 * Merges newly generated plan items into an existing list of active plan items. A candidate is
 * accepted only if it comes from one of three source and side pairs, is in a waiting status, has
 * no broker order id and was created inside the given time window. Candidates are deduplicated by
 * ticker, side and stage. When an existing batch is present, each accepted item is copied under
 * that batch's plan id, version and engine id and reset to "대기".
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PendingPlanPolicy {
    private PendingPlanPolicy() {
    }

    /**
     * Two items with the same ticker, side and order stage count as duplicates, whatever their
     * price or quantity.
     */
    private static String key(OrderPlanItem item) {
        return item.ticker + "|" + item.side + "|" + item.orderStage;
    }

    public static List<OrderPlanItem> mergeActive(List<OrderPlanItem> existing, List<OrderPlanItem> candidates,
                                                  long start, long end) {
        List<OrderPlanItem> merged = new ArrayList<>(existing);
        // The first existing item acts as the batch whose plan identity new items take on. It is
        // null when the existing list is empty.
        OrderPlanItem batch = existing.isEmpty() ? null : existing.get(0);
        Set<String> keys = new HashSet<>();
        for (OrderPlanItem item : existing) keys.add(key(item));
        for (OrderPlanItem item : candidates) {
            boolean buy = "매수".equals(item.side) && "AI_BUY_STAGE".equals(item.source);
            boolean positionLimit = "매도".equals(item.side)
                    && "AI_POSITION_LIMIT".equals(item.source);
            boolean cashReserveRestore = "매도".equals(item.side)
                    && "CASH_RESERVE_RESTORE".equals(item.source);
            if (!buy && !positionLimit && !cashReserveRestore) continue;
            // keys.add comes last in this chain, so a key is recorded only after every other
            // filter passes. A rejected candidate therefore does not block a later one with the
            // same key. Both window bounds are inclusive.
            if (!("대기".equals(item.status) || "보류".equals(item.status)
                    || "조건대기".equals(item.status)
                    || "재시도대기".equals(item.status))
                    || !item.brokerOrderId.isEmpty()
                    || item.createdAt < start || item.createdAt > end
                    || !keys.add(key(item))) continue;
            // With no batch, an item already in "대기" is kept as given. An item in another waiting
            // status is copied with its own plan fields, with its status reset and an empty broker
            // order id.
            if (batch == null && "대기".equals(item.status)) {
                merged.add(item);
            } else {
                // 기존 batch가 있으면 그 plan 정보로 묶고, 미제출 대기 상태로 추가한다.
                merged.add(new OrderPlanItem(item.itemId,
                        batch == null ? item.planId : batch.planId,
                        batch == null ? item.planVersion : batch.planVersion,
                        item.ticker, item.name, item.side, item.action, item.orderStage, item.orderTag,
                        item.targetWeight, item.quantity, item.price, item.amount, "대기", item.reason,
                        batch == null ? item.engineId : batch.engineId, item.source,
                        "", item.createdAt));
            }
        }
        return merged;
    }

    /**
     * Delegates to mergeActive, so it also admits the two sell-side sources, not only buys.
     */
    public static List<OrderPlanItem> mergeBuys(List<OrderPlanItem> existing, List<OrderPlanItem> candidates,
                                                long start, long end) {
        return mergeActive(existing, candidates, start, end);
    }
}
