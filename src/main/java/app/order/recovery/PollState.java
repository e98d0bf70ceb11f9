/*
 * A plain mutable holder of two long values and a pending flag, with no locking of its own.
 */
package app.order.recovery;

public final class PollState { public long lastRequested; public long lastUpdated; public boolean pending; }
