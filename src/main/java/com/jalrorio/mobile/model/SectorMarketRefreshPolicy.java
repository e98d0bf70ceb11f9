/*
 * Decides whether to fetch the sector table again, based only on the time of the last attempt.
 */
package com.jalrorio.mobile.model;

/** 마지막 요청 시각을 기준으로 업종표 갱신 간격을 적용한다. */
public final class SectorMarketRefreshPolicy {
    public static final long SUCCESS_TTL_MS = 60_000L;
    public static final long FAILURE_RETRY_MS = 10_000L;

    private SectorMarketRefreshPolicy() {
    }

    public static boolean shouldRefresh(long nowMs, long lastAttemptMs, boolean open,
            boolean force) {
        // No recorded attempt, or a clock earlier than the last attempt, forces a refresh.
        if (lastAttemptMs <= 0L || nowMs < lastAttemptMs) return true;
        // The 60 s interval applies only when open is true and force is false. Otherwise the
        // interval is 10 s, so a forced request 15 s after the last attempt refreshes.
        long interval = open && !force ? SUCCESS_TTL_MS : FAILURE_RETRY_MS;
        return nowMs - lastAttemptMs >= interval;
    }
}
