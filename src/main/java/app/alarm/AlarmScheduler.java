/*
 * Registers and cancels the exact wake-up alarms that drive the scheduled trading day: a fixed
 * pre-open data fetch, the operation, auto-trade and stop times from the saved settings, and one
 * alarm per intraday re-evaluation slot. rescheduleAll is the entry point. It reads the settings,
 * schedules or cancels each alarm in turn through scheduleAlarm and cancelAlarm, and writes
 * per-alarm status text to the repository. scheduleAlarm moves each trigger past non-trading days,
 * or instead fires within five seconds to recover a run missed earlier today. Each alarm is
 * identified by its action plus a fixed request code, and prefKey names the repository entry
 * holding its next trigger time.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.ScheduleSettings;
import com.jalrorio.mobile.service.ScheduleReceiver;
import com.jalrorio.mobile.service.SyncJobService;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** 자동매매 일정 알람 등록 및 해제 */
public abstract class AlarmScheduler {
    /**
     * Zone in which every schedule time string and trading-day check here is evaluated, whatever
     * the device's own time zone is.
     */
    public static final ZoneId seoulZone = ZoneId.of("Asia/Seoul");
    /**
     * With an AlarmManager present, this is always true below Android 12 (API 31); from API 31 on
     * it is true only if exact-alarm access is granted. A null context gives false.
     */
    public static boolean canScheduleAlarms(Context context) {
        if (context == null) return false;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms());
    }
    /**
     * Cancels by rebuilding the same broadcast PendingIntent that scheduleAlarm registered.
     * PendingIntent matching ignores extras, so the action and requestCode pick the alarm. A
     * slotIndex of -1 marks a non-intraday alarm.
     */
    public static void cancelAlarm(Context context, String action, int requestCode, int slotIndex) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context, ScheduleReceiver.class).setAction(action);
            if (slotIndex >= 0) {
                intent.putExtra("intraday_slot_index", slotIndex);
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // The stored next-trigger entry for this alarm is blanked afterwards, whether or not
            // an AlarmManager was available to cancel anything.
            alarmManager.cancel(pendingIntent);
        }
        ((AvsApplication) context.getApplicationContext()).repository.putState(prefKey(action, slotIndex), "");
    }
    /**
     * The request codes here (3101–3104, and 3200 plus the slot index) must match those used in
     * rescheduleAll, or the cancel misses the live alarm.
     */
    public static void cancelAllAlarms(Context context) {
        cancelAlarm(context, "com.avs.aaa.SCHEDULE_PREOPEN_DATA", 3104, -1);
        cancelAlarm(context, "com.avs.aaa.SCHEDULE_OPERATION", 3101, -1);
        cancelAlarm(context, "com.avs.aaa.SCHEDULE_AUTO_TRADE", 3102, -1);
        cancelAlarm(context, "com.avs.aaa.SCHEDULE_STOP", 3103, -1);
        for (int index = 0; index < ScheduleSettings.INTRADAY_REEVALUATION_TIMES.length; index++) {
            cancelAlarm(context, "com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION", 3200 + index, index);
        }
    }
    /**
     * Synchronized on the class, so two concurrent calls cannot interleave their schedule/cancel
     * decisions and status writes.
     */
    public static synchronized void rescheduleAll(Context context) {
        if (context == null) return;
        // The casts to the application class below need the application context, not an activity
        // or receiver context.
        context = context.getApplicationContext();
        // After an explicit exit every alarm is cancelled and the method returns, so no periodic
        // sync is set up either.
        if (ScheduleChecks.isExplicitlyExited(context)) {
            cancelAllAlarms(context);
            return;
        }
        AvsApplication app = (AvsApplication) context;
        SyncJobService.schedulePeriodicSync(context);
        ScheduleSettings s = app.repository.getScheduleSettings();
        // Inside the pre-open window (08:00–08:59 on a trading day), with operation or auto trade
        // on, a sync starts at once. The 08:20 alarm below has no catch-up, so once 08:20 has
        // passed it would only fire on a later trading day.
        if ((s.operationEnabled || s.autoTradeEnabled)
                && ScheduleChecks.isPreopenWindow(ZonedDateTime.now(seoulZone))) {
            SyncJobService.scheduleImmediateSync(context);
        }
        // Checked once so every alarm below uses the same answer. When it is false each alarm is
        // cancelled, and each enabled one gets the permission message as its status.
        boolean canScheduleExactAlarms = canScheduleAlarms(context);
        if (canScheduleExactAlarms && (s.operationEnabled || s.autoTradeEnabled)) {
            // Pre-open data runs at a fixed 08:20 with catch-up off, and only if operation or auto
            // trade is on.
            scheduleAlarm(context, "com.avs.aaa.SCHEDULE_PREOPEN_DATA", "08:20", 3104, -1, false);
        } else {
            cancelAlarm(context, "com.avs.aaa.SCHEDULE_PREOPEN_DATA", 3104, -1);
        }
        boolean operationScheduled;
        if (canScheduleExactAlarms && s.operationEnabled) {
            operationScheduled =
                    scheduleAlarm(context, "com.avs.aaa.SCHEDULE_OPERATION", s.operationTime, 3101, -1, true);
        } else {
            cancelAlarm(context, "com.avs.aaa.SCHEDULE_OPERATION", 3101, -1);
            operationScheduled = false;
        }
        boolean autoTradeScheduled;
        if (canScheduleExactAlarms && s.autoTradeEnabled) {
            autoTradeScheduled =
                    scheduleAlarm(context, "com.avs.aaa.SCHEDULE_AUTO_TRADE", s.autoTradeTime, 3102, -1, true);
        } else {
            cancelAlarm(context, "com.avs.aaa.SCHEDULE_AUTO_TRADE", 3102, -1);
            autoTradeScheduled = false;
        }

        boolean stopScheduled;
        if (canScheduleExactAlarms && s.stopEnabled) {
            stopScheduled =
                    scheduleAlarm(context, "com.avs.aaa.SCHEDULE_STOP", s.stopTime, 3103, -1, true);
        } else {
            cancelAlarm(context, "com.avs.aaa.SCHEDULE_STOP", 3103, -1);
            stopScheduled = false;
        }

        // Counts intraday slots actually registered; a single slot can fail on its own if its
        // registration throws SecurityException.
        int scheduledIntradayCount = 0;
        for (int index = 0; index < ScheduleSettings.INTRADAY_REEVALUATION_TIMES.length; index++) {
            if (canScheduleExactAlarms && s.intradayReevaluationEnabled) {
                if (scheduleAlarm(context, "com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION",
                        ScheduleSettings.INTRADAY_REEVALUATION_TIMES[index], 3200 + index, index, true)) {
                    scheduledIntradayCount++;
                }
            } else {
                cancelAlarm(context, "com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION", 3200 + index, index);
            }
        }
        boolean enabled = s.operationEnabled || s.autoTradeEnabled
                || s.intradayReevaluationEnabled || s.stopEnabled;
        String disabledText = "사용 안 함";
        // The permission message is shown when something is enabled but its exact alarm could not
        // be registered (no permission, or setExactAndAllowWhileIdle refused it).
        String status = enabled ? "정확 알람 권한 필요" : disabledText;
        // The overall status reads scheduled as soon as any one of operation, auto trade, stop or
        // an intraday slot is registered; pre-open data is not counted.
        app.repository.putState("schedule_status",
                !operationScheduled && !autoTradeScheduled && scheduledIntradayCount <= 0
                        && !stopScheduled ? status : "예약됨");
        app.repository.putState("schedule_operation_alarm_status",
                s.operationEnabled && !operationScheduled ? status
                        : operationScheduled ? "예약됨" : disabledText);
        app.repository.putState("schedule_auto_trade_alarm_status",
                s.autoTradeEnabled && !autoTradeScheduled ? status
                        : autoTradeScheduled ? "예약됨" : disabledText);
        // The intraday status carries the registered count, e.g. three registered slots give the
        // scheduled text followed by 3 and the count unit.
        app.repository.putState("schedule_intraday_alarm_status",
                s.intradayReevaluationEnabled && scheduledIntradayCount <= 0 ? status :
                        scheduledIntradayCount > 0 ? "예약됨 " + scheduledIntradayCount + "회" : disabledText);
        // Epoch milliseconds of this rescheduling pass.
        app.repository.putState("schedule_updated_at", String.valueOf(System.currentTimeMillis()));
        // Same three-way choice as the statuses above, written in another order. Disabled gives
        // the disabled text, registered gives the scheduled text, and enabled but unregistered
        // gives status.
        app.repository.putState("schedule_stop_alarm_status",
                !s.stopEnabled || stopScheduled ? (stopScheduled ? "예약됨" : disabledText) : status);
    }
    /**
     * Registers one exact alarm and returns true. It returns false when exact alarms are not
     * allowed or registration throws SecurityException; other runtime exceptions propagate to the
     * caller. With catchUp false, the regular next trigger is always used.
     */
    public static boolean scheduleAlarm(Context context, String action, String timeStr, int requestCode, int slotIndex, boolean catchUp) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null || !canScheduleAlarms(context)) return false;
        try {
            long triggerAt = ScheduleSettings.nextWeekdayTrigger(timeStr, ZonedDateTime.now(seoulZone));
            
            // 한국 거래일이 아니면 다음 거래일로 넘어감
            ZonedDateTime triggerTime = Instant.ofEpochMilli(triggerAt).atZone(seoulZone);
            // Each rejected trigger is replaced by asking nextWeekdayTrigger again from one second
            // after it, so the search moves forward past that date. The loop ends only when the
            // calendar accepts a date.
            while (!KoreaTradingCalendar.isPotentialTradingDay(triggerTime.toLocalDate())) {
                triggerAt = ScheduleSettings.nextWeekdayTrigger(
                        timeStr,
                        triggerTime.plusSeconds(1)
                );
                triggerTime = Instant.ofEpochMilli(triggerAt).atZone(seoulZone);
            }
            
            AvsApplication app = (AvsApplication) context.getApplicationContext();
            ZonedDateTime now = ZonedDateTime.now(seoulZone);
            // The prefix selects which last-run entry is read below. Any action not listed,
            // including pre-open data and intraday slots, uses the intraday prefix.
            String prefix;
            if ("com.avs.aaa.SCHEDULE_OPERATION".equals(action)) {
                prefix = "schedule_operation";
            } else if ("com.avs.aaa.SCHEDULE_AUTO_TRADE".equals(action)) {
                prefix = "schedule_auto_trade";
            } else if ("com.avs.aaa.SCHEDULE_STOP".equals(action)) {
                prefix = "schedule_stop";
            } else {
                prefix = "schedule_intraday";
            }
            // A stored value that fails to parse leaves last at 0, which is earlier than any
            // scheduled time, so the run counts as not yet done.
            long last = 0L;
            try {
                last = Long.parseLong(app.repository.database.getAppState(prefix + "_last_at"));
            } catch (NumberFormatException ignored) {}
            boolean shouldMissedCatchUp = catchUp;
            // For intraday slots, only the latest slot whose time has been reached may catch up.
            // E.g. with now between the second and third slot times, currentSlot is 1, so slot 0
            // is not replayed. Before the first slot, currentSlot stays -1 and nothing catches up.
            if (shouldMissedCatchUp && slotIndex >= 0) {
                int currentSlot = -1;
                for (int index = 0; index < ScheduleSettings.INTRADAY_REEVALUATION_TIMES.length; index++) {
                    LocalTime slotTime =
                            LocalTime.parse(ScheduleSettings.INTRADAY_REEVALUATION_TIMES[index]);
                    if (!now.toLocalTime().isBefore(slotTime)) currentSlot = index;
                }
                shouldMissedCatchUp = slotIndex == currentSlot;
            }
            // Stop catches up on a trading day once its time today has passed and last is earlier
            // than that time. It has neither the 15:20 cutoff nor the pastStopTime check used for
            // the other alarms.
            if (shouldMissedCatchUp && "com.avs.aaa.SCHEDULE_STOP".equals(action)) {
                if (KoreaTradingCalendar.isPotentialTradingDay(now.toLocalDate())) {
                    try {
                        long stopMillis = now.toLocalDate()
                                .atTime(LocalTime.parse(timeStr))
                                .atZone(now.getZone())
                                .toInstant()
                                .toEpochMilli();
                        shouldMissedCatchUp = now.toInstant().toEpochMilli() >= stopMillis
                                && last < stopMillis;
                    } catch (RuntimeException e) {
                        shouldMissedCatchUp = false;
                    }
                } else {
                    shouldMissedCatchUp = false;
                }
            } else if (shouldMissedCatchUp) {
                // Other alarms catch up only before the settings' stop time and under
                // shouldCatchUp's rules: trading day, before 15:20, time passed, and no run since.
                shouldMissedCatchUp = !app.repository.getScheduleSettings().pastStopTime(now)
                        && ScheduleChecks.shouldCatchUp(timeStr, last, now);
            }
            if (shouldMissedCatchUp) {
                // A missed run fires 5 s from now instead of at the next regular trigger, and the
                // recovery is recorded for display.
                triggerAt = now.toInstant().toEpochMilli() + 5000L;
                app.repository.putState("schedule_recovery_detail",
                        prefix + " · " + timeStr + " 누락 복구 예약");
            }
            Intent intent = new Intent(context, ScheduleReceiver.class).setAction(action);
            if (slotIndex >= 0) {
                intent.putExtra("intraday_slot_index", slotIndex);
            }
            // Must match the PendingIntent built in cancelAlarm. FLAG_UPDATE_CURRENT replaces the
            // extras of an existing one with the same action and requestCode.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // RTC_WAKEUP with setExactAndAllowWhileIdle wakes the device at that wall-clock time
            // even while idle. The chosen trigger is then stored under prefKey.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
            );
            ((AvsApplication) context.getApplicationContext()).repository.putState(
                    prefKey(action, slotIndex),
                    String.valueOf(triggerAt)
            );
            return true;
        } catch (SecurityException e) {
            ((AvsApplication) context.getApplicationContext()).repository.putState(
                    "schedule_repair_error",
                    "정확 알람 등록 실패 · " + e.getClass().getSimpleName()
            );
            return false;
        }
    }
    /**
     * Repository key for an alarm's next trigger. Intraday keys embed the slot, e.g. slot 2 gives
     * schedule_intraday_2_next_at, and any unrecognized action also falls to this form.
     */
    public static String prefKey(
            String action,
            int slotIndex
    ) {
        if (
                "com.avs.aaa.SCHEDULE_PREOPEN_DATA"
                        .equals(action)
        ) {
            return "preopen_data_next_at";
        }
        if (
                "com.avs.aaa.SCHEDULE_OPERATION"
                        .equals(action)
        ) {
            return "schedule_operation_next_at";
        }
        if (
                "com.avs.aaa.SCHEDULE_AUTO_TRADE"
                        .equals(action)
        ) {
            return "schedule_auto_trade_next_at";
        }
        if (
                "com.avs.aaa.SCHEDULE_STOP"
                        .equals(action)
        ) {
            return "schedule_stop_next_at";
        }
        return "schedule_intraday_"
                + slotIndex
                + "_next_at";
    }
}
