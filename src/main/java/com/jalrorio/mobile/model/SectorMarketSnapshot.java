/*
 * Holds a read-only copy of sector change rates with their fetch time, and ranks the biggest
 * risers or fallers for display.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 업종별 등락률 스냅샷. 조회 시각으로부터 MAX_DISPLAY_AGE_MS 이내에만 최신으로 본다. */
public final class SectorMarketSnapshot {
    public static final long MAX_DISPLAY_AGE_MS = 5L * 60L * 1000L;
    public final List<Entry> entries;
    public final long fetchedAt;

    public SectorMarketSnapshot(List<Entry> entries, long fetchedAt) {
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // here.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.fetchedAt = fetchedAt;
    }

    public boolean isRecent(long nowMs) {
        // A fetch time of 0, or a clock earlier than the fetch, counts as stale. A snapshot
        // exactly 5 minutes old is still recent.
        return fetchedAt > 0L && nowMs >= fetchedAt
                && nowMs - fetchedAt <= MAX_DISPLAY_AGE_MS;
    }

    public List<Entry> leaders(boolean up, int limit) {
        ArrayList<Entry> filtered = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.name.isEmpty() || !Double.isFinite(entry.changeRate)) continue;
            // A zero change belongs to neither side. Entries with an empty name or a NaN or
            // infinite rate are dropped.
            if (up ? entry.changeRate > 0.0 : entry.changeRate < 0.0) filtered.add(entry);
        }
        Comparator<Entry> order = Comparator.comparingDouble(entry -> entry.changeRate);
        if (up) order = order.reversed();
        // Equal rates are ordered by name. A negative limit yields an empty list, and a limit
        // larger than the number of matches returns all of them.
        filtered.sort(order.thenComparing(entry -> entry.name));
        return new ArrayList<>(filtered.subList(0, Math.min(Math.max(0, limit), filtered.size())));
    }

    public static final class Entry {
        public final String name;
        public final double changeRate;

        public Entry(String name, double changeRate) {
            this.name = name == null ? "" : name.trim();
            this.changeRate = changeRate;
        }
    }
}
