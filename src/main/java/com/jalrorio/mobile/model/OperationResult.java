/*
 * Bundles one operation run's outputs: revision, mode, horizon, market snapshot, engine id,
 * candidates, targets, order plans and warnings. The constructor stores each reference exactly as
 * passed, with no null checks or list copies, so later changes to a passed list show through the
 * result.
 */
package com.jalrorio.mobile.model;

import java.util.List;

public final class OperationResult {
    public final String revision;
    public final OperationMode mode;
    public final PositionHorizon horizon;
    public final MarketSnapshot market;
    public final String engineId;
    public final List<ScanResult> candidates;
    public final List<PortfolioTarget> targets;
    public final List<OrderPlanItem> orders;
    public final List<String> warnings;
    public OperationResult(String revision, OperationMode mode, PositionHorizon horizon,
                           MarketSnapshot market, String engineId, List<ScanResult> candidates,
                           List<PortfolioTarget> targets, List<OrderPlanItem> orders,
                           List<String> warnings) {
        this.revision = revision; this.mode = mode; this.horizon = horizon; this.market = market;
        this.engineId = engineId; this.candidates = candidates; this.targets = targets;
        this.orders = orders; this.warnings = warnings;
    }
}
