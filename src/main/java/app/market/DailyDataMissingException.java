/*
 * Checked exception whose message, defaulting to a fixed code, is also exposed as a public field.
 */
package app.market;

public final class DailyDataMissingException extends Exception {
    public final String message;
    public DailyDataMissingException() {
        this("DAILY_REQUIRED_MISSING");
    }
    public DailyDataMissingException(String message) {
        super(message);
        this.message = message;
    }
}
