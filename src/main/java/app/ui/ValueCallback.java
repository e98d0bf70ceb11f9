/*
 * Declares a one-method callback that accepts any value as an Object.
 */
package app.ui;

public interface ValueCallback {
    void accept(Object value);
}
