package app.timer;

/** Generation counter of a debounced action: a callback queued under an older generation is stale. */
public final class ActionTimer {
    public long generation;

    public synchronized void reset() {
        generation++;
    }
}
