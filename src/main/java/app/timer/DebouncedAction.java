package app.timer;

/** A callback run once by its timer's current generation unless cancelled first. */
public final class DebouncedAction {
    public final ActionTimer timer = new ActionTimer();
    public volatile boolean cancelled;
    public volatile boolean pending;
    public final Runnable callback;

    public DebouncedAction(Runnable callback) {
        this.callback = callback;
    }
}
