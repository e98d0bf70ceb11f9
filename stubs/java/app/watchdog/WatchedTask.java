// Stand-in for the owner a library watchdog thread calls back on timeout.
package app.watchdog;

public interface WatchedTask {
    void onTimeout();
}
