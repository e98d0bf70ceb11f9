package app.market;

/** One KB open order: ticker, open (remaining) quantity, ordered quantity and side label. */
public final class KbOrderEntry {
    public final String ticker;
    public final long remainingQuantity;
    public final long quantity;
    public final String side;

    public KbOrderEntry(String ticker, long remainingQuantity, long quantity, String side) {
        this.ticker = ticker;
        this.remainingQuantity = remainingQuantity;
        this.quantity = quantity;
        this.side = side;
    }
}
