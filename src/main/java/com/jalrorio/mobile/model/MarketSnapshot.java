/*
 * Immutable snapshot of KOSPI and KOSDAQ index levels, change rates and per-market investor net
 * buying, with flow metadata and a new-buy scale. Every public constructor funnels into the
 * private one, which fills defaults, replaces null strings with empty ones, sums the per-market
 * flows into totals and derives the regime from the average change rate. withNewBuyScale and
 * retainingUnrequestedFlow return copies instead of changing this one. MarketResponsePolicy and
 * MarketContextPolicy read its fields.
 */
package com.jalrorio.mobile.model;

/** 국내 장중 시장 상태 모델. */
public final class MarketSnapshot {
    public enum Regime { RISK_ON, NEUTRAL, RISK_OFF }
    public final double kospiChangeRate; public final double kosdaqChangeRate;
    public final double kospiValue; public final double kosdaqValue;
    public final long individualNetBuy; public final long foreignNetBuy;
    public final long institutionNetBuy;
    /** 시장별 투자자 순매수. 위의 합계는 두 시장 값을 더한 것이다. */
    public final long kospiIndividualNetBuy; public final long kospiForeignNetBuy;
    public final long kospiInstitutionNetBuy; public final long kosdaqIndividualNetBuy;
    public final long kosdaqForeignNetBuy; public final long kosdaqInstitutionNetBuy;
    /** 시장별 수급 확보 여부. */
    public final boolean kospiFlowAvailable; public final boolean kosdaqFlowAvailable;
    public final String kospiFlowDate; public final String kosdaqFlowDate;
    public final String kospiFlowSource; public final String kosdaqFlowSource;
    public final String flowError;
    /**
     * Epoch millis of the last flow fetch; 0 means flow was not requested for this snapshot.
     */
    public final long flowFetchedAt;
    /**
     * regime is never passed in; the private constructor computes it from the two change rates.
     */
    public final long updatedAt; public final Regime regime;

    public MarketSnapshot(double kospiChangeRate, double kosdaqChangeRate,
                          double kospiValue, double kosdaqValue, long individual, long foreign,
                          long institution, long updatedAt) {
        // The single totals land entirely on the KOSPI slots, with KOSPI flow marked available and
        // an empty date, so MarketContextPolicy, which needs today's date, never counts them.
        this(kospiChangeRate, kosdaqChangeRate, kospiValue, kosdaqValue, individual, foreign, institution,
                true, "", 0L, 0L, 0L, false, "", updatedAt);
    }

    public MarketSnapshot(double kospiChangeRate, double kosdaqChangeRate, long updatedAt) {
        // Index values of zero make MarketResponsePolicy report MISSING for a snapshot built this
        // way.
        this(kospiChangeRate, kosdaqChangeRate, 0.0, 0.0, 0L, 0L, 0L,
                false, "", 0L, 0L, 0L, false, "", updatedAt);
    }

    public MarketSnapshot(double kospiChangeRate, double kosdaqChangeRate,
            double kospiValue, double kosdaqValue,
            long kospiIndividualNetBuy, long kospiForeignNetBuy,
            long kospiInstitutionNetBuy, boolean kospiFlowAvailable,
            String kospiFlowDate, long kosdaqIndividualNetBuy,
            long kosdaqForeignNetBuy, long kosdaqInstitutionNetBuy,
            boolean kosdaqFlowAvailable, String kosdaqFlowDate, long updatedAt) {
        // Sources and error start empty and flowFetchedAt is 0, so the result counts as not having
        // fetched flow, and retainingUnrequestedFlow will replace its flow with a previous
        // snapshot's.
        this(kospiChangeRate, kosdaqChangeRate, kospiValue, kosdaqValue,
                kospiIndividualNetBuy, kospiForeignNetBuy, kospiInstitutionNetBuy,
                kospiFlowAvailable, kospiFlowDate, "", kosdaqIndividualNetBuy,
                kosdaqForeignNetBuy, kosdaqInstitutionNetBuy, kosdaqFlowAvailable,
                kosdaqFlowDate, "", "", 0L, updatedAt);
    }

    public MarketSnapshot(double kospiChangeRate, double kosdaqChangeRate,
            double kospiValue, double kosdaqValue, long kospiIndividualNetBuy,
            long kospiForeignNetBuy, long kospiInstitutionNetBuy,
            boolean kospiFlowAvailable, String kospiFlowDate,
            String kospiFlowSource, long kosdaqIndividualNetBuy,
            long kosdaqForeignNetBuy, long kosdaqInstitutionNetBuy,
            boolean kosdaqFlowAvailable, String kosdaqFlowDate,
            String kosdaqFlowSource, String flowError, long flowFetchedAt,
            long updatedAt) {
        // Public constructors start at the full buy scale of 1.0; only withNewBuyScale picks a new
        // value.
        this(kospiChangeRate, kosdaqChangeRate, kospiValue, kosdaqValue,
                kospiIndividualNetBuy, kospiForeignNetBuy, kospiInstitutionNetBuy,
                kospiFlowAvailable, kospiFlowDate, kospiFlowSource,
                kosdaqIndividualNetBuy, kosdaqForeignNetBuy,
                kosdaqInstitutionNetBuy, kosdaqFlowAvailable, kosdaqFlowDate,
                kosdaqFlowSource, flowError, flowFetchedAt, updatedAt,
                1.0);
    }

    private MarketSnapshot(double kospiChangeRate, double kosdaqChangeRate,
            double kospiValue, double kosdaqValue, long kospiIndividualNetBuy,
            long kospiForeignNetBuy, long kospiInstitutionNetBuy,
            boolean kospiFlowAvailable, String kospiFlowDate,
            String kospiFlowSource, long kosdaqIndividualNetBuy,
            long kosdaqForeignNetBuy, long kosdaqInstitutionNetBuy,
            boolean kosdaqFlowAvailable, String kosdaqFlowDate,
            String kosdaqFlowSource, String flowError, long flowFetchedAt,
            long updatedAt, double newBuyScale) {
        this.kospiChangeRate = kospiChangeRate;
        this.newBuyScale = newBuyScale;
        this.kosdaqChangeRate = kosdaqChangeRate;
        this.kospiValue = kospiValue;
        this.kosdaqValue = kosdaqValue;
        this.kospiIndividualNetBuy = kospiIndividualNetBuy;
        this.kospiForeignNetBuy = kospiForeignNetBuy;
        this.kospiInstitutionNetBuy = kospiInstitutionNetBuy;
        this.kosdaqIndividualNetBuy = kosdaqIndividualNetBuy;
        this.kosdaqForeignNetBuy = kosdaqForeignNetBuy;
        this.kosdaqInstitutionNetBuy = kosdaqInstitutionNetBuy;
        // Totals are plain sums of the two markets. For example, KOSPI foreign -300 and KOSDAQ
        // foreign 120 give foreignNetBuy -180.
        individualNetBuy = kospiIndividualNetBuy + kosdaqIndividualNetBuy;
        foreignNetBuy = kospiForeignNetBuy + kosdaqForeignNetBuy;
        institutionNetBuy = kospiInstitutionNetBuy + kosdaqInstitutionNetBuy;
        this.kospiFlowAvailable = kospiFlowAvailable;
        this.kosdaqFlowAvailable = kosdaqFlowAvailable;
        // Null strings become empty, so MarketContextPolicy can call replace on flow dates without
        // a null check.
        this.kospiFlowDate = kospiFlowDate != null ? kospiFlowDate : "";
        this.kosdaqFlowDate = kosdaqFlowDate != null ? kosdaqFlowDate : "";
        this.kospiFlowSource = kospiFlowSource != null ? kospiFlowSource : "";
        this.kosdaqFlowSource = kosdaqFlowSource != null ? kosdaqFlowSource : "";
        this.flowError = flowError != null ? flowError : "";
        this.flowFetchedAt = flowFetchedAt;
        this.updatedAt = updatedAt;
        double average = (kospiChangeRate + kosdaqChangeRate) / 2.0;
        // Example: rates 1.2 and 0.6 average 0.9, which is NEUTRAL, while -2.0 and -1.0 average
        // exactly -1.5, which is RISK_OFF. Both bounds are inclusive.
        regime = average >= 1.0 ? Regime.RISK_ON
                : (average <= -1.5 ? Regime.RISK_OFF : Regime.NEUTRAL);
    }

    public String label() {
        if (regime == Regime.RISK_ON) return "위험선호장";
        if (regime == Regime.RISK_OFF) return "시장조정장";
        return "중립장";
    }

    public MarketSnapshot withNewBuyScale(double value) {
        // Clamps to 0.75 to 1.0, the same range Context.newBuyScale produces, and NaN or infinite
        // input falls back to 1.0. Example: 0.5 becomes 0.75.
        double finite = Double.isFinite(value) ? Math.max(0.75, Math.min(1.0, value)) : 1.0;
        return new MarketSnapshot(kospiChangeRate, kosdaqChangeRate,
                kospiValue, kosdaqValue, kospiIndividualNetBuy, kospiForeignNetBuy,
                kospiInstitutionNetBuy, kospiFlowAvailable, kospiFlowDate,
                kospiFlowSource, kosdaqIndividualNetBuy, kosdaqForeignNetBuy,
                kosdaqInstitutionNetBuy, kosdaqFlowAvailable, kosdaqFlowDate,
                kosdaqFlowSource, flowError, flowFetchedAt, updatedAt,
                finite);
    }

    /** 이번에 수급을 조회하지 않았다면 이전 스냅샷의 수급 값을 그대로 이어받는다. */
    public MarketSnapshot retainingUnrequestedFlow(MarketSnapshot previous) {
        // A positive flowFetchedAt means this snapshot fetched flow itself, so it is kept as is.
        // With no previous snapshot there is nothing to carry over.
        if (flowFetchedAt > 0L || previous == null) return this;
        // Prices, updatedAt and newBuyScale come from this snapshot, while the flow fields,
        // including flowFetchedAt, come from the previous one. As a result, the five-minute flow
        // TTL in MarketContextPolicy keeps counting from the original fetch.
        return new MarketSnapshot(kospiChangeRate, kosdaqChangeRate,
                kospiValue, kosdaqValue,
                previous.kospiIndividualNetBuy, previous.kospiForeignNetBuy,
                previous.kospiInstitutionNetBuy, previous.kospiFlowAvailable,
                previous.kospiFlowDate, previous.kospiFlowSource,
                previous.kosdaqIndividualNetBuy, previous.kosdaqForeignNetBuy,
                previous.kosdaqInstitutionNetBuy, previous.kosdaqFlowAvailable,
                previous.kosdaqFlowDate, previous.kosdaqFlowSource,
                previous.flowError, previous.flowFetchedAt, updatedAt,
                newBuyScale);
    }
    /**
     * Lies in 0.75 to 1.0 when set through withNewBuyScale; the other constructors set 1.0.
     */
    public final double newBuyScale;
}
