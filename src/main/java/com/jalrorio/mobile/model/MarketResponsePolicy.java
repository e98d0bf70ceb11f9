/*
 * Classifies one market snapshot against the last handled one. It checks in a fixed order, so the
 * first failing gate names the result: market closed, inactive, not ready, missing or non-finite
 * prices, stale, already seen, no stored regime, then regime unchanged or changed.
 */
package com.jalrorio.mobile.model;

/**
 * 시장 시세 응답을 어떻게 처리할지 판정하는 순수 규칙. 시간과 상태는 모두 인자로 받는다.
 */
public final class MarketResponsePolicy {
    public enum Decision { CLOSED, INACTIVE, NOT_READY, MISSING, STALE, DUPLICATE, BASELINE,
        UNCHANGED, REVIEW }

    private MarketResponsePolicy() {}

    public static Decision decide(MarketSnapshot snapshot, String storedRegime, long lastAt,
            long now, boolean marketOpen, boolean active, boolean ready) {
        if (!marketOpen) return Decision.CLOSED;
        if (!active) return Decision.INACTIVE;
        if (!ready) return Decision.NOT_READY;
        if (snapshot == null || snapshot.kospiValue <= 0.0 || snapshot.kosdaqValue <= 0.0
                || !Double.isFinite(snapshot.kospiValue) || !Double.isFinite(snapshot.kosdaqValue)
                || !Double.isFinite(snapshot.kospiChangeRate)
                || !Double.isFinite(snapshot.kosdaqChangeRate)) return Decision.MISSING;
        // Fresh means stamped within the last 30 seconds and not in the future.
        if (!MarketContextPolicy.ageValid(snapshot.updatedAt, now, 30_000L)) return Decision.STALE;
        if (snapshot.updatedAt <= lastAt) return Decision.DUPLICATE;
        if (storedRegime == null || storedRegime.isEmpty()) return Decision.BASELINE;
        return snapshot.regime.name().equals(storedRegime)
                ? Decision.UNCHANGED : Decision.REVIEW;
    }
}
