/*
 * Runs one of two upkeep actions for the service, chosen by mode. Mode 0 re-registers all alarms
 * at most once per 30 minutes and records any failure under schedule_repair_error. Any other mode
 * stops the service when its work state shows no active or pending work.
 */
package app.alarm;

import android.os.SystemClock;

import com.jalrorio.mobile.service.AutoTradeService;

public final class ServiceMaintenanceTask implements Runnable {

    public final int mode;
    public final AutoTradeService service;

    public ServiceMaintenanceTask(AutoTradeService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void run() {
        AutoTradeService service = this.service;
        switch (mode) {
            case 0: { // scheduleRepairIfDue
                int none = AutoTradeService.NONE;
                long now = SystemClock.elapsedRealtime();
                // The throttle uses elapsedRealtime, and 0 means no earlier check. For example, a
                // last check at 1,000,000 ms and now 2,000,000 ms gives 1,000,000 < 1,800,000, so
                // the repair is skipped.
                if (service.lastCheckedAt > 0L && now - service.lastCheckedAt < 30L * 60_000L) {
                    return;
                }
                // Stamped before the attempt, so a failed repair is also not retried for 30
                // minutes.
                service.lastCheckedAt = now;
                long startedAt = SystemClock.uptimeMillis();
                service.store.logEvent("service_schedule_repair_started", "");
                try {
                    AlarmScheduler.rescheduleAll(service);
                    service.store.putState("schedule_repair_error", "");
                } catch (Throwable throwable) {
                    try {
                        service.store.putState(
                            "schedule_repair_error",
                            throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage()
                        );
                    } catch (Throwable logFailure) {
                        // If storing the error also fails, the timing is still logged before the
                        // failure propagates.
                        service.logTiming("service_schedule_repair_finished", now, startedAt);
                        throw logFailure;
                    }
                }
                service.logTiming("service_schedule_repair_finished", now, startedAt);
                return;
            }
            default: { // stopIfIdle
                WorkState state = service.state;
                boolean idle;
                synchronized (state) {
                    idle = !state.active && state.pendingCount == 0;
                }
                if (idle) {
                    WorkState state2 = service.state;
                    int startId;
                    synchronized (state2) {
                        // scheduledCount is passed as the start id. stopSelfResult stops the
                        // service only when that id matches the latest start request, so a newer
                        // start keeps it running. Foreground is dropped with flag 1
                        // (STOP_FOREGROUND_REMOVE) only after a successful stop.
                        startId = state2.scheduledCount;
                    }
                    if (service.stopSelfResult(startId)) {
                        service.stopForeground(1);
                    }
                }
                return;
            }
        }
    }
}
