/*
 * Token and counter bookkeeping guarded by its own monitor. nextToken starts work and hands out a
 * new token; deactivate bumps the token so every token already handed out fails isCurrentToken.
 * finishWork refuses to take pendingCount below zero.
 */
package app.alarm;

public final class WorkState {
    public long token;
    public boolean active;
    public int pendingCount;
    public long revision;
    public int scheduledCount;
    public synchronized long nextToken() {
        active = true;
        return ++token;
    }
    public synchronized void bumpRevision() {
        revision++;
    }
    public synchronized void finishWork() {
        if (pendingCount <= 0) {
            throw new IllegalStateException(
                    "No scheduled work to finish"
            );
        }
        pendingCount--;
    }
    public synchronized boolean isCurrentToken(long value) {
        return active && token == value;
    }
    public synchronized void deactivate() {
        active = false;
        token++;
    }
}
