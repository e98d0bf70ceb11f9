/*
 * An immutable entry of one target-portfolio basket. The constructor stores all ten values as
 * given, without defaults or checks, so nulls and any weight or price pass through unchanged.
 */
package com.jalrorio.mobile.model;

/** One member of a target portfolio basket. */
public final class PortfolioTarget {

    public final String revision;
    public final String ticker;
    public final String name;
    public final String bucket;
    public final double targetWeight;
    public final long referencePrice;
    public final double score;
    public final String action;
    public final String reason;
    public final String engineId;

    /**
     * Several neighbouring parameters share a type, so swapped arguments still compile, and
     * callers must keep this order.
     */
    public PortfolioTarget(String revision,
                           String ticker,
                           String name,
                           String bucket,
                           double targetWeight,
                           long referencePrice,
                           double score,
                           String action,
                           String reason,
                           String engineId) {
        this.revision = revision;
        this.ticker = ticker;
        this.name = name;
        this.bucket = bucket;
        this.targetWeight = targetWeight;
        this.referencePrice = referencePrice;
        this.score = score;
        this.action = action;
        this.reason = reason;
        this.engineId = engineId;
    }
}
