/*
 * Decides whether a simulated order fills, and at what size, price and cost, using only timing,
 * quote, volume and cost inputs passed in by the caller. evaluate checks, in order: costs known
 * for the order date, latency elapsed, quote fresh, slippage-adjusted price rounded to the tick,
 * limit crossed. It then caps the size by participation, volume, holdings or cash after fees. Each
 * market-condition rejection returns a zero-quantity Result with a status string, while malformed
 * input returns null. Every basis-point amount goes through cost with an explicit rounding
 * direction.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

/** Shadow-execution formula.
 *  <p>All schedule, quote and session facts are injected; the model never reads a wall clock. */
public final class VirtualExecutionModel {
    public static final String LIVE_VERSION = "virtual-current-limit-v2-costs-unmodeled";
    public static final String LEGACY_VERSION = "virtual-immediate-v1-costs-unmodeled";
    /**
     * Stamped into every Result as modelVersion.
     */
    public static final String VERSION = "virtual-shadow-v1";

    /**
     * Execution settings. The fee and tax rates may be null, and any null rate makes costsKnown
     * false, so evaluate answers COSTS_UNSET.
     */
    public static final class Inputs {
        public final String costSource;
        public final LocalDate effectiveFrom;
        public final LocalDate effectiveThrough;
        public final Double buyFeeBps;
        public final Double sellFeeBps;
        public final Double sellTaxBps;
        public final double slippageBps;
        public final double participationBps;
        public final long latencyMs;
        public final long maxQuoteAgeMs;
        public final long tickSize;
        public Inputs(String costSource, LocalDate effectiveFrom, LocalDate effectiveThrough,
                      Double buyFeeBps, Double sellFeeBps, Double sellTaxBps,
                      double slippageBps, double participationBps,
                      long latencyMs, long maxQuoteAgeMs, long tickSize) {
            this.costSource = costSource;
            this.effectiveFrom = effectiveFrom;
            this.effectiveThrough = effectiveThrough;
            this.buyFeeBps = buyFeeBps;
            this.sellFeeBps = sellFeeBps;
            this.sellTaxBps = sellTaxBps;
            // Slippage and participation outside 0 to 10,000 basis points, or not finite, are
            // stored as 0.
            this.slippageBps = validBasisPoints(slippageBps);
            this.participationBps = validBasisPoints(participationBps);
            // Latency may be zero, but quote age and tick size must be positive because the tick
            // size is later a divisor; otherwise construction does not complete.
            if (latencyMs < 0 || maxQuoteAgeMs <= 0 || tickSize <= 0) {
                cs.v("Invalid execution timing/tick input");
                throw null;
            }
            this.latencyMs = latencyMs;
            this.maxQuoteAgeMs = maxQuoteAgeMs;
            this.tickSize = tickSize;
            if (buyFeeBps != null) validBasisPoints(buyFeeBps);
            if (sellFeeBps != null) validBasisPoints(sellFeeBps);
            if (sellTaxBps != null) validBasisPoints(sellTaxBps);
        }
        /**
         * The date range includes both ends, and a null order date counts as costs unknown.
         */
        public boolean costsKnown(LocalDate orderDate) {
            return costSource != null && !costSource.trim().isEmpty()
                    && effectiveFrom != null && effectiveThrough != null && orderDate != null
                    && !orderDate.isBefore(effectiveFrom) && !orderDate.isAfter(effectiveThrough)
                    && buyFeeBps != null && sellFeeBps != null
                    && sellTaxBps != null;
        }
    }

    /**
     * remaining is the part of the order left unfilled; price, amount, fee and tax are whole
     * currency units.
     */
    public static final class Result {
        public final String modelVersion = VERSION;
        public final String status; public final long quantity; public final long price;
        public final long amount; public final long fee; public final long tax;
        public final long remaining;
        public Result(String status, long quantity, long price, long amount,
                long fee, long tax, long remaining) {
            this.status=status; this.quantity=quantity; this.price=price; this.amount=amount;
            this.fee=fee; this.tax=tax; this.remaining=remaining;
        }
    }

    private VirtualExecutionModel() {}

    /** Validates a basis-point value; invalid values become {@code 0}. */
    public static double validBasisPoints(double value) {
        return rate(value);
    }

    /**
     * Accepts finite values from 0 to 10,000 inclusive, that is, up to 100 percent; anything else
     * becomes 0.
     */
    private static double rate(double bps) {
        if (!Double.isFinite(bps) || bps < 0 || bps > 10_000) {
            cs.v("Invalid basis points");
            return 0;
        } return bps;
    }

    /**
     * Computes amount times bps over 10,000, rounded to a whole unit in the given mode. Example:
     * 12,345 at 15 bps is 18.5175, which gives 19 with CEILING and 18 with FLOOR. longValueExact
     * throws ArithmeticException if the result is outside long range.
     */
    private static long cost(long amount, double bps, RoundingMode mode) {
        return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(bps))
                .divide(BigDecimal.valueOf(10_000), 0, mode).longValueExact();
    }

    /**
     * A no-fill result: quantity and price are zero, and the whole order is reported as remaining.
     */
    private static Result empty(String status, long quantity) {
        return new Result(status, 0, 0, 0, 0, 0, quantity);
    }

    /** Evaluates a shadow fill against a quote received after the latency window;
     *  returns null on invalid input. */
    public static Result evaluate(OrderRequest request, Inputs inputs, LocalDate orderDate,
            long orderedAtMs, long nowMs, long quoteMs, long price,
            long cumulativeVolume, long dailyTradingValue, long cash, long heldQuantity) {
        // Only request, input or counter problems return null; market conditions below return a
        // status instead.
        if (request == null || !request.validationError().isEmpty() || inputs == null
                || orderedAtMs < 0 || nowMs < orderedAtMs
                || cumulativeVolume < 0 || dailyTradingValue < 0 || cash < 0 || heldQuantity < 0) {
            cs.v("Invalid shadow input");
            return null;
        }
        if (!inputs.costsKnown(orderDate)) return empty("COSTS_UNSET", request.quantity);
        // Math.addExact throws on overflow rather than wrapping. Both the evaluation time and the
        // quote time must be at or after the order time plus latency.
        long earliest = Math.addExact(orderedAtMs, inputs.latencyMs);
        if (nowMs < earliest || quoteMs < earliest) return empty("LATENCY_WAIT", request.quantity);
        // The quote must be positive, no later than now, and no older than maxQuoteAgeMs.
        if (price <= 0 || quoteMs > nowMs || nowMs - quoteMs > inputs.maxQuoteAgeMs) return empty("QUOTE_UNAVAILABLE", request.quantity);
        int buyFactor = request.side == OrderRequest.Side.BUY ? 1 : -1;
        // Buys move the price up by the slippage and sells move it down. Dividing by 10,000 always
        // gives a finite decimal, so this divide without a scale cannot throw.
        BigDecimal factor = BigDecimal.ONE.add(
                BigDecimal.valueOf(inputs.slippageBps).divide(BigDecimal.valueOf(10_000))
                .multiply(BigDecimal.valueOf(buyFactor)));
        // Rounding to the tick goes against the trader. With a 10,050 quote, 10 bps slippage and
        // tick 50, a buy gives 10,060.05 and then 10,100; a sell gives 10,039.95 and then 10,000.
        RoundingMode mode = buyFactor > 0 ? RoundingMode.CEILING : RoundingMode.FLOOR;
        long executionPrice = BigDecimal.valueOf(price).multiply(factor)
                .divide(BigDecimal.valueOf(inputs.tickSize), 0, mode)
                .multiply(BigDecimal.valueOf(inputs.tickSize)).longValueExact();
        if (executionPrice <= 0) return empty("QUOTE_UNAVAILABLE", request.quantity);
        if (!request.marketOrder) {
            // The limit is compared with the slippage-adjusted price, so a buy limited at 10,050
            // on a 10,050 quote keeps waiting once slippage lifts the price to 10,100.
            boolean crossed = buyFactor > 0 ? executionPrice <= request.price
                    : executionPrice >= request.price;
            if (!crossed) return empty("LIMIT_WAIT", request.quantity);
        }

        // The fill is capped by the order quantity, by cumulative volume, and by the floor of
        // participationBps of dailyTradingValue, converted to shares at the execution price.
        long remaining = Math.min(request.quantity, Math.min(cumulativeVolume,
                cost(dailyTradingValue, inputs.participationBps, RoundingMode.FLOOR)
                        / executionPrice));
        // Example of the participation cap: a trading value of 1,000,000,000 at 10 bps is
        // 1,000,000, or 99 shares at 10,100. Sells are also capped at the shares held, so with
        // none held the result is NO_CAPACITY.
        if (buyFactor < 0) remaining = Math.min(remaining, heldQuantity);
        if (buyFactor > 0) {
            // Cash divided by price is an upper bound that ignores the fee; the search below trims
            // it.
            remaining = Math.min(remaining, cash / executionPrice);
            // Largest quantity whose amount plus buy fee still fits in cash.
            long low = 0, high = remaining;
            while (low < high) {
                // The midpoint rounds up, so setting low to middle always moves the search and the
                // loop ends.
                long middle = low + (high - low + 1) / 2;
                long amount = Math.multiplyExact(middle, executionPrice);
                // Example: cash 1,000,000, price 10,100, fee 15 bps. 99 shares cost 999,900 plus a
                // fee of 1,500, which is over budget; 98 cost 989,800 plus 1,485, so 98 is chosen.
                // buyFeeBps is non-null here because costsKnown passed.
                if (cost(amount, inputs.buyFeeBps, RoundingMode.CEILING) <= cash - amount) low = middle;
                else high = middle - 1;
            }
            remaining = low;
        }
        // NO_CAPACITY covers a zero cap from volume, participation, holdings or cash.
        if (remaining == 0) return empty("NO_CAPACITY", request.quantity);

        long amount = Math.multiplyExact(remaining, executionPrice);
        // Fee and tax round up, and buys pay no tax.
        long fee = cost(amount, buyFactor > 0 ? inputs.buyFeeBps : inputs.sellFeeBps,
                RoundingMode.CEILING);
        long tax = buyFactor > 0 ? 0 : cost(amount, inputs.sellTaxBps, RoundingMode.CEILING);
        // A fill whose fee and tax exceed its amount returns null rather than a result with
        // negative proceeds.
        if (fee > amount || tax > amount - fee) {
            cs.v("Costs exceed proceeds");
            return null;
        }
        // The status is FILLED only when the whole order fits; remaining reports the unfilled
        // shares.
        return new Result(remaining == request.quantity ? "FILLED" : "PARTIAL",
                remaining, executionPrice, amount, fee, tax, request.quantity - remaining);
    }

    /** Returns the quote price when it is valid and any explicit limit is already crossed;
     *  otherwise {@code 0}. */
    public static long immediateLimitPrice(OrderRequest request, long quotePrice) {
        // Unlike evaluate, no slippage, tick rounding, latency, costs or sizing apply here. An
        // invalid request or a non-positive quote returns 0.
        if (request == null || !request.validationError().isEmpty() || quotePrice <= 0) {
            cs.v("가상 체결 기준가 확인 필요 · 주문 미전송");
            return 0;
        }
        if (!request.marketOrder) {
            // A market order is taken at the quote. A limit buy needs the quote at or below the
            // limit, and a limit sell needs it at or above.
            boolean crossed = request.side == OrderRequest.Side.BUY
                    ? quotePrice <= request.price : quotePrice >= request.price;
            if (!crossed) {
                cs.v("가상 지정가 미도달 · 주문·현금·보유수량 변경 없음");
                return 0;
            }
        }
        return quotePrice;
    }
}
