/*
 * An immutable record of one matched sell. The constructor derives profit and return rate from the
 * buy and sell prices instead of taking them as inputs. The shorter constructor passes an empty
 * exit reason.
 */
package com.jalrorio.mobile.model;

/**
 * One matched broker sell execution. Realized profit comes from the executed sell
 * price and the matched purchase price.
 */
public final class RealizedTradeRecord {

    public final String sellExecutionKey;
    public final String tradeDate;
    public final String tradeTime;
    public final String ticker;
    public final String name;
    public final String sector;
    public final long quantity;
    public final long buyPrice;
    public final long sellPrice;
    public final long profitLoss;
    public final double returnRate;
    public final String holdingSince;
    public final String source;
    public final String exitReason;

    public RealizedTradeRecord(String sellExecutionKey,
                               String tradeDate,
                               String tradeTime,
                               String ticker,
                               String name,
                               String sector,
                               long quantity,
                               long buyPrice,
                               long sellPrice,
                               String holdingSince,
                               String source) {
        this(sellExecutionKey, tradeDate, tradeTime, ticker, name, sector, quantity,
                buyPrice, sellPrice, holdingSince, source, "");
    }

    public RealizedTradeRecord(String sellExecutionKey,
                               String tradeDate,
                               String tradeTime,
                               String ticker,
                               String name,
                               String sector,
                               long quantity,
                               long buyPrice,
                               long sellPrice,
                               String holdingSince,
                               String source,
                               String exitReason) {
        this.sellExecutionKey = sellExecutionKey;
        this.tradeDate = tradeDate;
        this.tradeTime = tradeTime;
        this.ticker = ticker;
        this.name = name;
        this.sector = sector;
        this.quantity = quantity;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        // Only prices and quantity enter, with no fees. Example: a buy at 10,000, a sell at 10,500
        // and 3 shares give 1,500.
        this.profitLoss = (sellPrice - buyPrice) * quantity;
        // The rate is a percentage, 5.0 in the example. A non-positive buy price gives 0 instead
        // of dividing by it.
        this.returnRate = buyPrice <= 0L
                ? 0d
                : 100d * (sellPrice - buyPrice) / buyPrice;
        this.holdingSince = holdingSince;
        this.source = source;
        // A null reason is stored as an empty string, so readers never see null.
        this.exitReason = exitReason == null ? "" : exitReason;
    }
}
