/*
 * Mutable holder for a source's fetch time, expiry and identifier.
 */
package app.order.recovery;

public final class SourceStamp { public long fetchedAt; public long expiresAt; public String source; }
