/*
 * Works out how much of the authorized exposure is still free for target weights once held
 * positions outside the target set are counted. It also builds a status text describing the
 * constraints on a plan. Both methods match positions to targets by ticker. availableTargetWeight
 * returns a share of investable equity, in the same unit as authorizedExposurePct.
 */
package com.jalrorio.mobile.model;

import java.util.HashSet;
import java.util.List;

/**
 * Accounts for held positions that fall outside the target set: their live value is
 * subtracted from the exposure left for target weights.
 */
public final class RetainedExposurePolicy {
    private RetainedExposurePolicy() {
    }

    public static double availableTargetWeight(List<Position> holdings,
                                               List<PortfolioTarget> targetAllocation,
                                               long investableEquity,
                                               double authorizedExposurePct) {
        // Zero or negative equity would break the division below, so no weight is granted. A NaN
        // or infinite authorization also yields 0.
        if (investableEquity <= 0L || !Double.isFinite(authorizedExposurePct)) return 0.0;

        HashSet<String> targetCodes = new HashSet<>();
        for (PortfolioTarget target : targetAllocation) {
            targetCodes.add(target.ticker);
        }

        double retainedValue = 0.0;
        for (Position position : holdings) {
            // Positions with no quantity and positions that are also targets are skipped, so only
            // retained holdings reduce the budget.
            if (position.quantity <= 0L || targetCodes.contains(position.ticker)) continue;
            // Takes the larger of the reported market value and quantity × current price, so a
            // zero or low reported value cannot understate what is held.
            double liveValue = Math.max(position.marketValue,
                    (double) position.quantity * position.currentPrice);
            // A retained holding with no positive value stops the calculation with 0 instead of
            // being counted as free exposure.
            if (liveValue <= 0.0) return 0.0;
            retainedValue += liveValue;
        }
        // For example, an authorization of 0.8, equity of 10,000,000 and a retained value of
        // 3,000,000 leave 0.5. Retention larger than the authorization clamps to 0.
        return Math.max(0.0, authorizedExposurePct
                - retainedValue / (double) investableEquity);
    }

    public static String constraints(List<Position> holdings,
                                     List<PortfolioTarget> targetAllocation,
                                     List<OrderPlanItem> plan,
                                     int maxAutoPositions) {
        // This count is compared with maxAutoPositions below. At or above that limit, the message
        // says new entries wait for actual exits.
        int maxHoldings = PortfolioPositionLimitPolicy.heldTickerCount(holdings);
        HashSet<String> targetCodes = new HashSet<>();
        for (PortfolioTarget target : targetAllocation) {
            targetCodes.add(target.ticker);
        }
        HashSet<String> retainedCodes = new HashSet<>();
        for (Position position : holdings) {
            if (position.quantity > 0 && !targetCodes.contains(position.ticker)) {
                retainedCodes.add(position.ticker);
            }
        }
        HashSet<String> constrainedLimitSells = new HashSet<>();
        // Only items with source "AI_POSITION_LIMIT" and status "조건대기" or "보류" are collected, and
        // each ticker is counted once.
        for (OrderPlanItem item : plan) {
            if ("AI_POSITION_LIMIT".equals(item.source)
                    && ("조건대기".equals(item.status) || "보류".equals(item.status))) {
                constrainedLimitSells.add(item.ticker);
            }
        }

        // Parts are joined with " · " in a fixed order: holding limit, retained tickers, then
        // waiting limit sells. An empty string means no constraint applies.
        String message = "";
        if (maxHoldings >= maxAutoPositions) {
            message = "실보유 " + maxHoldings + "/상한 " + maxAutoPositions
                    + " · 신규 편입은 실제 청산 후 재평가";
        }
        if (!retainedCodes.isEmpty()) {
            message += (message.isEmpty() ? "" : " · ") + "목표 제외 미청산 "
                    + retainedCodes.size() + "종목 자금 유지";
        }
        if (!constrainedLimitSells.isEmpty()) {
            message += (message.isEmpty() ? "" : " · ") + "교체매도 "
                    + constrainedLimitSells.size() + "종목 보호·한도 조건 대기";
        }
        return message;
    }
}
