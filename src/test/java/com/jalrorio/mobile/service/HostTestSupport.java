/*
 * Sets up the shared fixture for the service tests. It funds a virtual account served by the local
 * replacement servers and pins the Seoul time of day, which the shadow classes feed into the app's
 * session, calendar, pre-open and stop-time checks. It also fires alarms registered with the
 * shadow alarm manager, starts the service the app asked for, and polls conditions while draining
 * the main looper. Tests call virtualAccount first, because it sets the pin. Each tearDown must
 * null timeOfDay and destroy its controller, so neither carries into the next test.
 */
package com.jalrorio.mobile.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import app.alarm.ScheduleChecks;
import app.order.recovery.TradingService;
import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.AccountConfig;
import com.jalrorio.mobile.model.KoreaMarketSession;
import com.jalrorio.mobile.model.KoreaTradingCalendar;
import com.jalrorio.mobile.model.ScheduleSettings;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import stubserver.LocalServers;

/**
 * The background jobs' test bench: the virtual account on the replacement servers, alarms fired
 * through the alarm manager's shadow, and a pinned Seoul time of day (shadows below; tests use
 * instrumentedPackages = {"com.jalrorio.mobile.model", "app.alarm"}).
 */
final class HostTestSupport {
    /**
     * The same zone is used for the pinned time and for the real-date comparisons in the calendar
     * shadow.
     */
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    /**
     * Null means the real time. The field is volatile because the test thread writes it while
     * service workers read it through the shadows.
     */
    static volatile LocalTime timeOfDay;

    private HostTestSupport() {}

    /**
     * Order matters here. The pin is set first, then the clock is aligned and the servers are
     * started, and only then is the account configured. It is set up in virtual mode and seeded
     * with 10,000,000 through the application's repository, which is then returned.
     */
    static TradingService virtualAccount(LocalTime at) {
        timeOfDay = at;
        // instrumented app classes read System.currentTimeMillis from Robolectric's clock: align it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        LocalServers.start();
        // Lets the app schedule exact alarms, so AlarmScheduler registers them and fireAlarm can
        // find them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TradingService ts = app().repository;
        ts.saveAccountConfig(new AccountConfig(AccountConfig.Broker.KIS, AccountConfig.Mode.VIRTUAL, "", "", "", "01"));
        ts.initializeAccount(10_000_000L);
        return ts;
    }

    static AvsApplication app() {
        // Throws ClassCastException if the test application is not AvsApplication.
        return (AvsApplication) RuntimeEnvironment.getApplication();
    }

    /** Fires the registered alarm of this action (and request code) and delivers its broadcast. */
    static void fireAlarm(String action, int requestCode) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Matches on both the saved intent's action and the request code. Several alarms share
            // one action, such as the intraday slots, so the action alone is not enough.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                shadowOf(manager).fireAlarm(alarm);
                // The fired alarm's broadcast is delivered on the main looper, so idling runs the
                // receiver before the call returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no registered alarm matched, which fails the test.
        fail("no alarm " + action + " " + requestCode);
    }

    /** Starts AutoTradeService with the intent the app last asked for, as the system would. */
    static ServiceController<AutoTradeService> startRequestedService(String expectedAction) {
        // getNextStartedService removes the intent from the shadow's queue, so each call sees the
        // next requested start. Null means the app started nothing.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull(intent);
        if (!expectedAction.equals(intent.getAction())) fail("started " + intent.getAction());
        // Building with the requested intent makes onStartCommand see its action; the start id is
        // 1.
        ServiceController<AutoTradeService> controller = Robolectric.buildService(AutoTradeService.class, intent);
        controller.create().startCommand(0, 1);
        return controller;
    }

    /** Destroys the service and waits for its workers, so none outlives the test. */
    static void destroy(ServiceController<AutoTradeService> controller) throws InterruptedException {
        // A test that never started the service leaves the controller null.
        if (controller == null) return;
        AutoTradeService service = controller.get();
        controller.destroy();
        // Null executors are skipped. awaitTermination returns false after 60 s rather than
        // failing, so a stuck worker only delays the test.
        for (ExecutorService executor : new ExecutorService[] {service.tradeExecutor, service.reevaluationExecutor,
                service.scheduleRepair.executor, service.quoteMaintenance.executor}) {
            if (executor != null) executor.awaitTermination(60, TimeUnit.SECONDS);
        }
    }

    /**
     * Each poll idles the main looper so posted callbacks run, then sleeps 100 ms so worker
     * threads can progress; a 60_000 ms timeout allows about 600 polls. The last idle drains work
     * posted by the final step.
     */
    static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today in Seoul (the Friday before on a weekend) at the pinned time, or the real now. */
    static ZonedDateTime now() {
        ZonedDateTime real = ZonedDateTime.now(SEOUL);
        if (timeOfDay == null) return real;
        LocalDate day = real.toLocalDate();
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) day = day.minusDays(1);
        return day.atTime(timeOfDay).atZone(SEOUL);
    }

    @Implements(KoreaMarketSession.class)
    public static class Session {
        @Implementation
        public static ZonedDateTime now() {
            return HostTestSupport.now();
        }
    }

    /** Today (real or pinned) counts as a trading day; other dates keep the calendar. */
    @Implements(KoreaTradingCalendar.class)
    public static class Calendar {
        @Implementation
        public static boolean isPotentialTradingDay(LocalDate date) {
            // While a pin is set, both the real Seoul date and the pinned date count as trading
            // days, so a pinned Friday still counts when the test runs on a weekend. Other dates
            // fall through to the real calendar.
            if (timeOfDay != null && (date.equals(LocalDate.now(SEOUL)) || date.equals(now().toLocalDate()))) return true;
            // A @Direct reflector call runs the original method rather than this shadow, so there
            // is no recursion.
            return reflector(CalendarReflector.class).isPotentialTradingDay(date);
        }
    }

    @Implements(ScheduleChecks.class)
    public static class Checks {
        @Implementation
        public static boolean isPreopenWindow(ZonedDateTime ignored) {
            // The caller's time is ignored, and the real pre-open check runs against the pinned
            // now.
            return reflector(ChecksReflector.class).isPreopenWindow(now());
        }
    }

    @Implements(ScheduleSettings.class)
    public static class Settings {
        /**
         * The instance whose original pastStopTime is called, so its own stop-time settings are
         * kept.
         */
        @RealObject ScheduleSettings real;

        @Implementation
        public boolean pastStopTime(ZonedDateTime ignored) {
            return reflector(SettingsReflector.class, real).pastStopTime(now());
        }
    }

    @ForType(KoreaTradingCalendar.class)
    interface CalendarReflector {
        @Static @Direct boolean isPotentialTradingDay(LocalDate date);
    }

    @ForType(ScheduleChecks.class)
    interface ChecksReflector {
        @Static @Direct boolean isPreopenWindow(ZonedDateTime now);
    }

    @ForType(ScheduleSettings.class)
    interface SettingsReflector {
        @Direct boolean pastStopTime(ZonedDateTime now);
    }
}
