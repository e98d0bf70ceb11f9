// Stands in for the Play Store prewarm service connection callback.
package app.prewarm;

public final class ConnectionCallback {
    public ConnectionCallback(ConnectionManager manager) {
    }
}
