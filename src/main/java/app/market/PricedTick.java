/*
 * Immutable pair of an epoch-millisecond timestamp and a price, built by newestClosedPrice.
 */
package app.market;

public final class PricedTick {
    public final long timestamp;
    public final double price;
    public PricedTick(long timestamp,double price) {
        this.timestamp=timestamp;
        this.price=price;
    }
}
