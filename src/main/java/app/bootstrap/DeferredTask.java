package app.bootstrap;

import com.jalrorio.mobile.MainActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

/**
 * Runnable whose only effect is forcing a class to load: mode 0 touches the scheduler receiver
 * class, any other mode MainActivity.
 */
public final class DeferredTask implements Runnable {
    public final int mode;

    public DeferredTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Each branch only reads a static field, which loads and initializes the owning class.
        switch (mode) {
            case 0 -> {
                int receiverState = AlarmManagerSchedulerBroadcastReceiver.a;
            }
            default -> {
            }
        }
    }
}
