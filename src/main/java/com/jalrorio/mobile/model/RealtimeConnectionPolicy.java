package com.jalrorio.mobile.model;

/** Decides when polling must take over from quiet or failing streams and when to restart them. */
public final class RealtimeConnectionPolicy {

    public static final long DISCONNECTED_RESTART_MS = 15_000L;
    public static final long CONNECTED_STALE_MS = 75_000L;

    private RealtimeConnectionPolicy() {}

    /** Poll while streaming is not active and ready, at most once per disconnected-restart interval. */
    public static boolean shouldPollFallback(boolean realtimeActive,
                                             boolean socketReady,
                                             long lastMessageElapsedMs,
                                             long nowElapsedMs) {
        // Polling is skipped only when the stream is both active and ready.
        if (realtimeActive && socketReady) return false;
        // A zero last-message time (never received) polls at once. A clock that runs backwards
        // never polls. Example: last 100,000 polls from 115,000.
        return nowElapsedMs >= lastMessageElapsedMs
                && (lastMessageElapsedMs <= 0L
                || nowElapsedMs - lastMessageElapsedMs >= DISCONNECTED_RESTART_MS);
    }

    /**
     * A ready socket is considered stale after 75 seconds without any message;
     * a socket that is not ready is restarted after 15 seconds.
     */
    public static boolean shouldRestart(boolean realtimeActive,
                                        boolean socketReady,
                                        long lastMessageElapsedMs,
                                        long nowElapsedMs) {
        // Restarts never happen before a first message, or when the clock has not advanced.
        if (!realtimeActive || lastMessageElapsedMs <= 0L
                || nowElapsedMs <= lastMessageElapsedMs) {
            return false;
        }
        long silentMs = nowElapsedMs - lastMessageElapsedMs;
        // Thresholds are strict, unlike polling: a ready socket silent exactly 75,000 ms is kept,
        // and 75,001 ms restarts it.
        return socketReady
                ? silentMs > CONNECTED_STALE_MS
                : silentMs > DISCONNECTED_RESTART_MS;
    }
}
