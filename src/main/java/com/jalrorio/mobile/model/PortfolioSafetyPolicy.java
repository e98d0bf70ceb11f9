/*
 * Limits how much of one ticker may be bought within its sector's share of operating cash, and
 * decides whether a holding may be sold to rotate the portfolio. Both buyCapacity and nameOf
 * classify tickers through sector, which puts financial names into one bucket. rotationBlockReason
 * runs its checks in a fixed order and returns the first failing reason as user text, and an empty
 * string means the sale is allowed.
 */
package com.jalrorio.mobile.model;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Safety policy shared by portfolio buys and rotation sells. */
public final class PortfolioSafetyPolicy {

    /**
     * Both rates are in percentage points, and minimumRotationGrossReturnRate adds them to 0.5.
     */
    private static final double ROTATION_COST_AND_SLIPPAGE_RESERVE_RATE = 0.2d;
    private static final double MIN_ROTATION_NET_RETURN_RATE = 0.3d;

    private PortfolioSafetyPolicy() {}

    /**
     * Remaining room for the requested ticker within its sector budget. Any other
     * ticker of the same sector that is held or pending leaves no room.
     */
    public static long buyCapacity(String ticker,
                                   List<Position> holdings,
                                   Map<String, Long> pendingBuyAmounts,
                                   long operatingCash,
                                   double secondarySleeveRatio,
                                   Function<String, String> sectorLookup) {
        // A non-positive cash amount, or a ratio that is non-finite or not above zero, gives no
        // capacity.
        if (operatingCash <= 0L || !Double.isFinite(secondarySleeveRatio)
                || secondarySleeveRatio <= 0d) return 0L;
        // The candidate's name is taken from the holdings, so a held candidate falls into the same
        // sector as its holding.
        String candidateSector = sector(ticker, nameOf(ticker, holdings), sectorLookup.apply(ticker));
        double sectorExposure = 0d;
        for (Position holding : holdings) {
            if (holding.quantity <= 0L) continue;
            String holdingSector = sector(holding.ticker, holding.name, sectorLookup.apply(holding.ticker));
            if (!candidateSector.equals(holdingSector)) continue;
            // A different ticker already in this sector blocks the buy, so through this path a
            // sector holds only one ticker.
            if (!ticker.equals(holding.ticker)) return 0L;
            // A same-ticker holding without a usable price or value can't be measured, so the buy
            // is blocked.
            if (holding.currentPrice <= 0L || holding.marketValue <= 0L) return 0L;
            // The larger of the reported value and quantity times price is used, so the exposure
            // is never taken below either measure.
            sectorExposure += Math.max(holding.marketValue,
                    (double) holding.quantity * holding.currentPrice);
        }
        // Pending buys follow the same rules: amounts for the same ticker add to the exposure, and
        // another ticker in the sector blocks the buy.
        for (Map.Entry<String, Long> pending : pendingBuyAmounts.entrySet()) {
            if (pending.getValue() <= 0L) continue;
            if (!candidateSector.equals(sector(pending.getKey(), nameOf(pending.getKey(), holdings),
                    sectorLookup.apply(pending.getKey())))) continue;
            if (!ticker.equals(pending.getKey())) return 0L;
            sectorExposure += pending.getValue();
        }
        // A ratio above 1 is capped at the whole cash amount. Example: cash 1,000,000, ratio 0.3
        // and exposure 120,000 give floor(300,000 − 120,000) = 180,000. An exposure of 350,000
        // gives 0.
        double boundedRatio = Math.min(1d, secondarySleeveRatio);
        return (long) Math.max(0d, Math.floor(boundedRatio * operatingCash - sectorExposure));
    }

    /** The name of a held ticker, or "" when it isn't held, so its sector matches the holding's. */
    private static String nameOf(String ticker, List<Position> holdings) {
        for (Position holding : holdings) {
            if (ticker.equals(holding.ticker) && holding.name != null) return holding.name;
        }
        return "";
    }

    /** Minimum gross return rate (%) covering the cost and slippage reserve plus the minimum net return. */
    public static double minimumRotationGrossReturnRate() {
        return ROTATION_COST_AND_SLIPPAGE_RESERVE_RATE
                + MIN_ROTATION_NET_RETURN_RATE;
    }

    /** Returns a user-facing reason for blocking a rotation sale, or an empty string if allowed. */
    public static String rotationBlockReason(Position holding,
                                             boolean targetHolds,
                                             boolean inMinimumHoldingWindow) {
        // The checks run in order: no quantity, kept target, holding window, data validity,
        // consistency, profit, then threshold.
        if (holding == null || holding.quantity <= 0L) return "현재 보유수량 없음";
        if (targetHolds) return "현재 목표 포트폴리오 유지 종목 · 이전 정리계획 무효";
        if (inMinimumHoldingWindow) return "최소 보유기간 보호 · 포트폴리오 교체 보류";
        if (holding.currentPrice <= 0L || holding.averagePrice <= 0L
                || holding.purchaseAmount <= 0L || !Double.isFinite(holding.returnRate)) {
            return "원가·현재가 검증 불가 · 정리매도 차단";
        }
        // Example: an average price of 10,000 and a current price of 10,080 give 0.8%. A reported
        // returnRate of 2.1 differs by more than 1 point, so the sale is blocked.
        double calculatedGrossReturn = 100d * (holding.currentPrice - holding.averagePrice)
                / holding.averagePrice;
        if (Math.abs(calculatedGrossReturn - holding.returnRate) > 1d) {
            return "원가·수익률 불일치 · 정리매도 차단";
        }
        // All three signals must show a profit, so a sale is refused if any of them reads
        // break-even or a loss.
        if (calculatedGrossReturn <= 0d || holding.returnRate <= 0d
                || holding.profitLoss <= 0L) {
            return "손실·본전 종목수 정리 차단 · 정상 손절·익절 조건으로만 매도";
        }
        // With the 0.5% threshold, a 0.3% gain passes the profit check but is blocked here, while
        // 0.6% is allowed.
        double minimumGrossReturn = minimumRotationGrossReturnRate();
        if (calculatedGrossReturn < minimumGrossReturn || holding.returnRate < minimumGrossReturn) {
            return "거래비용·슬리피지 반영 교체 기준 +"
                    + minimumGrossReturn + "% 미달 · 정상 손절·익절 조건으로만 매도";
        }
        return "";
    }

    /**
     * Spaces are removed from the name before matching. A fixed list of six ticker codes, a name
     * keyword or a sector keyword puts the ticker in the financial bucket. Otherwise a non-blank
     * sector other than the two placeholder values is returned trimmed, and anything else becomes
     * the unclassified label.
     */
    public static String sector(String ticker, String name, String sector) {
        String value = name == null ? "" : name.replace(" ", "");
        String normalizedSector = sector == null ? "" : sector.trim();
        if ("032830".equals(ticker) || "055550".equals(ticker) || "086790".equals(ticker)
                || "105560".equals(ticker) || "377300".equals(ticker)
                || "323410".equals(ticker)
                || value.matches(".*(금융|은행|증권|보험|캐피탈|생명|카카오페이|신한지주).*")
                || normalizedSector.matches(".*(금융|은행|증권|보험|캐피탈|핀테크|결제).*")) {
            return "금융";
        }
        if (!normalizedSector.isEmpty()
                && !"미분류".equals(normalizedSector)
                && !"기타".equals(normalizedSector)) {
            return normalizedSector;
        }
        return "미분류";
    }
}
