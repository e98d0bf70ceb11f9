/*
 * Decides when investor-flow data may be fetched again, reusing a success for one minute while the
 * market is open and ten minutes otherwise, and stepping back after failures.
 */
package com.jalrorio.mobile.model;

/**
 * 수급 조회 주기 정책. 성공값은 장중/장외 TTL 동안 재사용하고, 연속 실패 시 단계적으로 지연한다.
 */
public final class MarketFlowRefreshPolicy {
    public static final long ACTIVE_SUCCESS_TTL_MS = 60_000L;
    public static final long CLOSED_SUCCESS_TTL_MS = 10 * 60_000L;
    private static final long[] FAILURE_DELAYS_MS = {60_000L, 3 * 60_000L, 10 * 60_000L};

    private MarketFlowRefreshPolicy() {}

    public static boolean shouldRefresh(long now, long lastSuccessAt, long notBefore,
            boolean marketOpen, boolean force) {
        // The notBefore back-off wins even over a forced refresh.
        if (now < notBefore) return false;
        if (force) return true;
        long ttl = marketOpen ? ACTIVE_SUCCESS_TTL_MS : CLOSED_SUCCESS_TTL_MS;
        return lastSuccessAt <= 0L || now - lastSuccessAt >= ttl;
    }

    public static long failureDelayMs(int consecutiveFailures) {
        // Counts of zero or less use the first step, and three and above stay at ten minutes.
        int index = Math.max(0, Math.min(FAILURE_DELAYS_MS.length - 1,
                consecutiveFailures - 1));
        return FAILURE_DELAYS_MS[index];
    }
}
