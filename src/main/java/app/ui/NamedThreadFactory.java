/*
 * Creates threads whose names identify their role in thread dumps: type 0 for status, type 1 for
 * order recovery, and any other type for market work. The new threads take their daemon status and
 * priority from the thread that creates them.
 */
package app.ui;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int type;

    public NamedThreadFactory(int i) {
        this.type = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.type) {
            case 0:
                return new Thread(runnable, "avs-ui-status");
            case 1:
                return new Thread(runnable, "avs-order-recovery");
            default:
                return new Thread(runnable, "avs-ui-market");
        }
    }
}
