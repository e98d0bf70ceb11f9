/*
 * Checked exception that carries only a message to its superclass.
 */
package app.market;

public final class MarketDataException extends Exception {
    public MarketDataException(String message) {
        super(message);
    }
}
