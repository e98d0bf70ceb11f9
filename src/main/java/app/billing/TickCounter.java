package app.billing;

/** Session counter for billing requests; each tick starts a new session. */
public final class TickCounter {
  public boolean ready;

  /** Cleared on each tick. */
  public boolean stale;

  /** Incremented on each tick. */
  public long count;

  /** Increments and returns the current sequence value. */
  public long tick() {
    stale = false;
    return ++count;
  }
}
