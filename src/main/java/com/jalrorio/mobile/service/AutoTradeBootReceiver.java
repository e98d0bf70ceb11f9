/*
 * Restores schedules after boot, app update, clock or time-zone changes, and changes to
 * exact-alarm permission. It queues periodic sync, stores the triggering action and time, re-arms
 * every alarm, and then restarts the auto-trade foreground service if auto trading is still
 * allowed.
 */
package com.jalrorio.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrorio.mobile.AvsApplication;

import app.alarm.AlarmScheduler;
import app.alarm.ScheduleChecks;

public final class AutoTradeBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ScheduleChecks.isExplicitlyExited(context)) {
            return;
        }
        String noAction = "";
        // A null intent gives an empty action, which matches none of the accepted actions, so the
        // method returns.
        String action = intent == null ? noAction : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_TIME_CHANGED.equals(action)
                && !Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                && !"android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action)) {
            return;
        }
        AvsApplication app = (AvsApplication) context.getApplicationContext();
        SyncJobService.schedulePeriodicSync(context);
        app.repository.putState("schedule_restore_event", action);
        app.repository.putState("schedule_restore_at", String.valueOf(System.currentTimeMillis()));
        AlarmScheduler.rescheduleAll(context);
        // The old-version check is evaluated first, so it runs on every accepted broadcast, even
        // when auto trading is off or no account is connected.
        if (ScheduleChecks.disableOldAutoTrade(context, app.repository)
                || !app.repository.isAutoTradeEnabled()
                || !app.repository.isAccountConnected()) {
            return;
        }
        Intent serviceIntent = new Intent(context, AutoTradeService.class)
                .setAction("com.avs.aaa.AUTO_TRADE_START");
        // Starting a foreground service from the background can throw, and a receiver cannot
        // retry. The catch stores the exception class name and a waiting status instead of
        // crashing.
        try {
            context.startForegroundService(serviceIntent);
        } catch (Exception e) {
            app.repository.putState("schedule_restore_error", e.getClass().getSimpleName());
            app.repository.setAutoTradeStatus(
                    "자동매매 복구대기",
                    "앱 실행 시 자동매매 서비스를 다시 연결합니다.");
        }
    }
}
