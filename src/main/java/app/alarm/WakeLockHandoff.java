/*
 * Holds a partial wake lock from acquireHandoff until releaseHandoff is called with the same
 * intent. acquireHandoff creates the lock, stores it under a fresh token, and writes that token
 * and an elapsed-realtime timestamp into the intent. releaseHandoff looks up the token, removes
 * the entry and releases the lock. Both methods synchronize on the class because the map is a
 * plain HashMap.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WakeLockHandoff {
    public static final AtomicLong handoffCounter =
            new AtomicLong();
    public static final HashMap<Long, PowerManager.WakeLock> wakeLocks
            = new HashMap<>();

    public static synchronized void acquireHandoff(
            Context context,
            Intent intent
    ) {
        // Entries whose lock already timed out or was released are pruned first, so locks that
        // were never released do not pile up in the map.
        wakeLocks.entrySet()
                .removeIf(
                        entry -> !entry.getValue().isHeld()
                );
        PowerManager manager =
                (PowerManager) context.getSystemService(
                        Context.POWER_SERVICE
                );
        // Tokens start at 1, so the 0 default read in releaseHandoff never matches a stored lock.
        long token =
                handoffCounter.incrementAndGet();
        PowerManager.WakeLock wakeLock =
                manager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "AVS:ScheduleHandoff"
                );
        // Not reference-counted and capped at 60 s, so a single release frees it and an unreleased
        // lock still ends on its own.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(60_000L);
        wakeLocks.put(
                token,
                wakeLock
        );
        intent.putExtra(
                        "avs_handoff_token",
                        token
                )
                .putExtra(
                        "avs_handoff_elapsed",
                        SystemClock.elapsedRealtime()
                );
    }
    public static synchronized void releaseHandoff(
            Intent intent
    ) {
        if (intent == null) return;
        PowerManager.WakeLock wakeLock =
                wakeLocks.remove(
                        intent.getLongExtra(
                                "avs_handoff_token",
                                0L
                        )
                );
        if (wakeLock != null
                && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
