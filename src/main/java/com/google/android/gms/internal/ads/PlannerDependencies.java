package com.google.android.gms.internal.ads;

/** The planner's dependency pair: the EntryPriceState and the TradingService. */
public final class PlannerDependencies {
    public final Object entryPriceState;
    public final Object tradingService;

    public PlannerDependencies(Object entryPriceState, Object tradingService) {
        this.entryPriceState = entryPriceState;
        this.tradingService = tradingService;
    }
}
