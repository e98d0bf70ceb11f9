/*
 * Checked exception for failed trading checks, with an optional cause.
 */
package app.market;

public final class TradingException extends Exception {
    public TradingException(String message) { super(message); }
    public TradingException(String message, Throwable cause) { super(message, cause); }
}
