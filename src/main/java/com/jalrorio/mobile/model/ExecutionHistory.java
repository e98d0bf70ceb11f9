/*
 * Holds a fill count beside a list of fills; the count is stored as given, not derived from the
 * list. The constructor copies the list into an unmodifiable wrapper, so later changes to the
 * caller's list are not seen. Fill is an immutable row whose shorter constructors chain to the
 * full one. They default cost basis figures to zero, costBasisConfirmed to false and origin to a
 * fixed placeholder label.
 */
package com.jalrorio.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A fill count together with an unmodifiable list of fills. */
public final class ExecutionHistory {
    public final int count;
    public final List<Fill> fills;

    public ExecutionHistory(int count, List<Fill> fills) {
        this.count = count;
        // A null fills list throws NullPointerException from the ArrayList copy.
        this.fills = Collections.unmodifiableList(new ArrayList<>(fills));
    }

    public static final class Fill {
        public final String date;
        public final String time;
        public final String key;
        public final String occurredAt;
        public final String ticker;
        public final String name;
        public final String side;
        public final long quantity;
        public final long price;
        public final long amount;
        public final String exitReason;
        public final long buyPrice;
        public final long profitLoss;
        public final double returnRate;
        public final boolean costBasisConfirmed;
        public final String origin;

        public Fill(String date, String time, String key, String occurredAt, String ticker, String name,
                    String side, long quantity, long price, long amount,
                    String exitReason) {
            this(date, time, key, occurredAt, ticker, name, side, quantity, price, amount,
                    exitReason, 0L, 0L, 0d, false, "출처 미확인");
        }

        public Fill(String date, String time, String key, String occurredAt, String ticker, String name,
                    String side, long quantity, long price, long amount,
                    String exitReason, long buyPrice, long profitLoss, double returnRate,
                    boolean costBasisConfirmed) {
            this(date, time, key, occurredAt, ticker, name, side, quantity, price, amount,
                    exitReason, buyPrice, profitLoss, returnRate, costBasisConfirmed, "출처 미확인");
        }

        public Fill(String date, String time, String key, String occurredAt, String ticker, String name,
                    String side, long quantity, long price, long amount,
                    String exitReason, long buyPrice, long profitLoss, double returnRate,
                    boolean costBasisConfirmed, String origin) {
            this.date = date; this.time = time; this.key = key; this.occurredAt = occurredAt;
            this.ticker = ticker; this.name = name;
            this.side = side; this.quantity = quantity;
            // The unit price is recomputed with the shared BrokerExecution rule, so a positive
            // amount and quantity override the passed price.
            this.price = BrokerExecution.normalizedUnitPrice(quantity, price, amount);
            // exitReason is stored as mapped by TradeExitReason.display, not as passed.
            this.amount = amount; this.exitReason = TradeExitReason.display(exitReason);
            this.buyPrice = buyPrice; this.profitLoss = profitLoss; this.returnRate = returnRate;
            this.costBasisConfirmed = costBasisConfirmed;
            this.origin = origin;
        }
    }
}
