package com.jalrorio.mobile.model;

import java.time.Instant;
import java.time.ZoneId;

/**
 * Small deterministic guards for the automatic recovery path.
 */
public final class AutoTradeRecoveryPolicy {
    /** Minimum interval between rebuild attempts. */
    public static final long ATTEMPT_COOLDOWN_MS = 10L * 60L * 1000L;

    /** Six hours. */
    public static final long SCHEDULE_FRESH_MS = 6L * 60L * 60L * 1000L;

    private AutoTradeRecoveryPolicy() { }

    private static boolean isRecent(long timestamp, long threshold, long now) {
        long age = now - timestamp;
        // Unset or future timestamps never count as recent.
        return timestamp > 0 && age >= 0 && age <= threshold;
    }

    private static boolean sameTradingDate(long first, long second) {
        if (first <= 0 || first > second) return false;
        // Dates are compared in Seoul time, so 23:30 and 00:30 the next day differ. A first time
        // later than the second never matches.
        ZoneId zone = ZoneId.of("Asia/Seoul");
        return Instant.ofEpochMilli(first).atZone(zone).toLocalDate()
                .equals(Instant.ofEpochMilli(second).atZone(zone).toLocalDate());
    }

    /**
     * A schedule prepared on the current Korean trading date and no older than
     * the preparation stays reusable.  Otherwise a rebuild is forced when there
     * are no prepared candidates or the daily schedule needs one, unless an
     * attempt was made within the cooldown.
     */
    public static boolean shouldForceRebuild(boolean hasPreparedCandidates,
                                             boolean dailyScheduleEnabled,
                                             boolean forceRequested,
                                             long preparationUpdatedAt,
                                             long dailySchedulePreparedAt,
                                             long lastRebuildAttemptedAt,
                                             long now) {
        // The schedule counts only if it was prepared today and no earlier than the preparation it
        // belongs to.
        boolean validScheduleForToday = sameTradingDate(dailySchedulePreparedAt, now)
                && dailySchedulePreparedAt >= preparationUpdatedAt;
        boolean needsRebuild = dailyScheduleEnabled
                && (forceRequested || !sameTradingDate(preparationUpdatedAt, now))
                && !validScheduleForToday;
        // Missing candidates force a rebuild even without a daily schedule. An attempt within ten
        // minutes suppresses both cases.
        return (!hasPreparedCandidates || needsRebuild)
                && !isRecent(lastRebuildAttemptedAt, ATTEMPT_COOLDOWN_MS, now);
    }

    /** Explicit rebuilds must not reuse suggestions produced before the reset. */
    public static boolean shouldRebuildPreparedPlan(boolean hasPreparedCandidates, boolean unsafePreparedPlan,
                                                    boolean sameTradingDate, boolean forceRequested) {
        // Without prepared candidates there is nothing to rebuild.
        return hasPreparedCandidates && (forceRequested || unsafePreparedPlan || !sameTradingDate);
    }

    public static boolean shouldForceRebuild(boolean hasPreparedCandidates,
                                             boolean dailyScheduleEnabled,
                                             long preparationUpdatedAt,
                                             long dailySchedulePreparedAt,
                                             long lastRebuildAttemptedAt,
                                             long now) {
        // Behaves as if no rebuild was explicitly requested.
        return shouldForceRebuild(hasPreparedCandidates, dailyScheduleEnabled, false,
                preparationUpdatedAt, dailySchedulePreparedAt, lastRebuildAttemptedAt, now);
    }
}
