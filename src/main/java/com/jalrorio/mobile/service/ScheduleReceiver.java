/*
 * Handles fired schedule alarms in two passes. First it re-arms the same alarm for its next
 * occurrence, using a fixed request code per action (3101 to 3104), or 3200 plus the slot for
 * intraday runs. Then it dispatches the work. The preopen alarm only queues an immediate sync. The
 * other alarms map to a service action and a state-key prefix, pass a chain of guards that record
 * why they stopped, and finally start AutoTradeService under a wake-lock handoff. The dispatch and
 * re-arm conditions use the same enabled flags, so a disabled schedule is neither re-armed nor
 * run.
 */
package com.jalrorio.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.ScheduleSettings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import app.alarm.AlarmScheduler;
import app.alarm.ScheduleChecks;
import app.alarm.WakeLockHandoff;

public final class ScheduleReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The exit check runs before anything else, so an app the user has exited neither re-arms
        // alarms nor runs work.
        if (context == null || intent == null || ScheduleChecks.isExplicitlyExited(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        AvsApplication application = (AvsApplication) appContext;
        // Re-arm the alarm that just fired for its next occurrence.
        if (appContext != null && AlarmScheduler.canScheduleAlarms(appContext)
                && !ScheduleChecks.isExplicitlyExited(appContext)) {
            AvsApplication app = (AvsApplication) appContext.getApplicationContext();
            ScheduleSettings settings = app.repository.getScheduleSettings();
            String action = intent.getAction();
            if ("com.avs.aaa.SCHEDULE_PREOPEN_DATA".equals(action)
                    && (settings.operationEnabled || settings.autoTradeEnabled)) {
                // The preopen alarm always fires at 08:20 and stays armed while either operation
                // or auto trading is enabled, which matches its dispatch condition below.
                AlarmScheduler.scheduleAlarm(app, action, "08:20", 3104, -1, false);
            } else if ("com.avs.aaa.SCHEDULE_OPERATION".equals(action) && settings.operationEnabled) {
                AlarmScheduler.scheduleAlarm(app, action, settings.operationTime, 3101, -1, false);
            } else if ("com.avs.aaa.SCHEDULE_AUTO_TRADE".equals(action) && settings.autoTradeEnabled) {
                AlarmScheduler.scheduleAlarm(app, action, settings.autoTradeTime, 3102, -1, false);
            } else if ("com.avs.aaa.SCHEDULE_STOP".equals(action) && settings.stopEnabled) {
                AlarmScheduler.scheduleAlarm(app, action, settings.stopTime, 3103, -1, false);
            } else if ("com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION".equals(action)
                    && settings.intradayReevaluationEnabled) {
                // A missing slot extra gives -1, so the alarm is not re-armed. A valid slot, for
                // example 2, re-arms at INTRADAY_REEVALUATION_TIMES[2] with request code 3202, so
                // each slot keeps its own alarm.
                int slot = intent.getIntExtra("intraday_slot_index", -1);
                if (slot >= 0 && slot < ScheduleSettings.INTRADAY_REEVALUATION_TIMES.length) {
                    AlarmScheduler.scheduleAlarm(
                            app,
                            action,
                            ScheduleSettings.INTRADAY_REEVALUATION_TIMES[slot],
                            3200 + slot,
                            slot,
                            false);
                }
            }
        }
        // The settings are read again here because this pass runs even when the re-arm block above
        // was skipped.
        ScheduleSettings settings = application.repository.getScheduleSettings();
        String action = intent.getAction();
        if ("com.avs.aaa.SCHEDULE_PREOPEN_DATA".equals(action)) {
            if ((settings.operationEnabled || settings.autoTradeEnabled)
                    && ScheduleChecks.isPreopenWindow(ZonedDateTime.now(ZoneId.of("Asia/Seoul")))) {
                SyncJobService.scheduleImmediateSync(appContext);
            }
            // The preopen action returns here whether or not the sync was queued, so it never
            // starts the service.
            return;
        }
        String serviceAction;
        String prefix;
        if ("com.avs.aaa.SCHEDULE_STOP".equals(action) && settings.stopEnabled) {
            serviceAction = "com.avs.aaa.SCHEDULED_STOP";
            prefix = "schedule_stop";
        } else if ("com.avs.aaa.SCHEDULE_OPERATION".equals(action) && settings.operationEnabled) {
            serviceAction = "com.avs.aaa.RUN_SCHEDULED_OPERATION";
            prefix = "schedule_operation";
        } else if ("com.avs.aaa.SCHEDULE_AUTO_TRADE".equals(action) && settings.autoTradeEnabled) {
            serviceAction = "com.avs.aaa.AUTO_TRADE_START";
            prefix = "schedule_auto_trade";
        } else if ("com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION".equals(action)
                && settings.intradayReevaluationEnabled) {
            serviceAction = "com.avs.aaa.RUN_INTRADAY_REEVALUATION";
            prefix = "schedule_intraday";
        } else {
            return;
        }
        // The last-run time is written before the guards, so skipped runs are also stamped. It is
        // written again once the dispatch is requested.
        application.repository.putState(prefix + "_last_at", String.valueOf(System.currentTimeMillis()));
        // The stop action is exempt from this check, so a stop that fires at or after the stop
        // time still runs.
        if (!"com.avs.aaa.SCHEDULE_STOP".equals(action)
                && settings.pastStopTime(ZonedDateTime.now(ZoneId.of("Asia/Seoul")))) {
            application.repository.putState(prefix + "_status", "거래 종료 이후 생략");
            return;
        }
        // The trading-day check applies to every action, the stop action included.
        if (!KoreaTradingCalendar.isPotentialTradingDay(LocalDate.now(ZoneId.of("Asia/Seoul")))) {
            application.repository.putState(prefix + "_status", "휴장일 생략");
            application.repository.putState(prefix + "_detail", "한국시장 휴장일 · 예약 호출과 자동주문을 실행하지 않았습니다.");
            return;
        }
        // Only a stop can run without a connected account.
        if (!"com.avs.aaa.SCHEDULE_STOP".equals(action) && !application.repository.isAccountConnected()) {
            application.repository.putState(prefix + "_status", "실패");
            application.repository.putState(prefix + "_detail", "계좌 연결이 필요합니다.");
            return;
        }
        // Only the auto-trade start action is checked against a coexisting old version.
        if ("com.avs.aaa.AUTO_TRADE_START".equals(serviceAction)
                && ScheduleChecks.disableOldAutoTrade(appContext, application.repository)) {
            application.repository.putState(prefix + "_status", "중지");
            application.repository.putState(
                    prefix + "_detail",
                    "구버전 AVS(2.5.50 이하)가 함께 설치되어 자동매매를 중지했습니다. 구버전 앱의 자동매매를 중지하고 앱을 삭제한 뒤 다시 시작하세요.");
            return;
        }
        application.repository.putState(prefix + "_status", "실행 요청");
        application.repository.putState(prefix + "_last_at", String.valueOf(System.currentTimeMillis()));
        Intent serviceIntent = new Intent(appContext, AutoTradeService.class).setAction(serviceAction);
        // This flag is true only for the auto-trade start, so the service can tell a scheduled
        // start from a user-initiated one.
        serviceIntent.putExtra(
                "scheduled_auto_start",
                "com.avs.aaa.AUTO_TRADE_START".equals(serviceAction));
        if ("com.avs.aaa.SCHEDULE_INTRADAY_REEVALUATION".equals(action)) {
            serviceIntent.putExtra(
                    "intraday_slot_index",
                    intent.getIntExtra("intraday_slot_index", -1));
        }
        try {
            // The handoff is acquired before the start call, and the catch releases it again if
            // the service cannot be started.
            WakeLockHandoff.acquireHandoff(appContext, serviceIntent);
            application.repository.logEvent("schedule_dispatch", serviceAction);
            appContext.startForegroundService(serviceIntent);
        } catch (Exception e) {
            WakeLockHandoff.releaseHandoff(serviceIntent);
            application.repository.putState(prefix + "_status", "실패");
            application.repository.putState(prefix + "_detail",
                    e.getMessage() == null ? "포그라운드 서비스 시작 실패" : e.getMessage());
        }
    }
}
