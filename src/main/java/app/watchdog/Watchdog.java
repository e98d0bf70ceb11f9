/*
 * Starts its own thread on construction and waits up to timeoutMillis for doneLatch to be counted
 * down. If the wait runs out or the thread is interrupted, it calls onTimeout on the target and
 * sets timedOut. The target is held only weakly, so a collected target gets no call.
 */
package app.watchdog;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Thread that calls back its target when the latch is not counted down in time. */
public final class Watchdog extends Thread {
  public final WeakReference<WatchedTask> managerRef;
  public final long timeoutMillis;
  public final CountDownLatch doneLatch;
  public boolean timedOut;

  public Watchdog(WatchedTask manager, long timeoutMillis) {
    this.managerRef = new WeakReference<>(manager);
    this.timeoutMillis = timeoutMillis;
    this.doneLatch = new CountDownLatch(1);
    this.timedOut = false;
    start();
  }

  @Override
  public void run() {
    try {
      // await returns false only when the time runs out before the count reaches zero.
      if (!doneLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
        WatchedTask manager = managerRef.get();
        if (manager != null) {
          manager.onTimeout();
          timedOut = true;
        }
      }
    } catch (InterruptedException ignored) {
      WatchedTask manager = managerRef.get();
      if (manager != null) {
        manager.onTimeout();
        timedOut = true;
      }
    }
  }
}
