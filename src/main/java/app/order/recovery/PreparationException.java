/*
 * Checked exception that carries a message together with its cause.
 */
package app.order.recovery;

public final class PreparationException extends Exception {
    public PreparationException(String message, Throwable cause) {
        super(message, cause);
    }
}
