/*
 * Static checks shared by scheduling code: whether another package still runs auto trade, whether
 * now is in the pre-open window, whether the user explicitly exited, whether a scheduled run was
 * missed today, and whether a failed attempt may be retried. The time checks take a
 * caller-supplied ZonedDateTime and reject non-trading days first through KoreaTradingCalendar.
 */
package app.alarm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalrorio.mobile.model.KoreaTradingCalendar;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Locale;

import app.order.recovery.TradingService;

public abstract class ScheduleChecks {
    /**
     * Its length (2) also limits isRetryableError to attempts 0 and 1.
     */
    public static final long[] RETRY_DELAYS_MS = {30_000L, 90_000L};
    /**
     * Applies only when this app is not "com.jalrorio.mobile" itself. If that package is
     * installed and enabled, auto trade here is turned off, the user is notified, and true is
     * returned. An absent or disabled package gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean disableOldAutoTrade(Context context, TradingService repository) {
        boolean oldInstalled = false;
        if (context != null && !"com.jalrorio.mobile".equals(context.getPackageName())) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // API 33 and up use the ApplicationInfoFlags overload; older releases use the
                // int-flag overload, whose deprecation warning is suppressed above.
                ApplicationInfo applicationInfo =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? packageManager.getApplicationInfo(
                                "com.jalrorio.mobile",
                                PackageManager.ApplicationInfoFlags.of(0)
                        )
                                : packageManager.getApplicationInfo(
                                "com.jalrorio.mobile",
                                0
                        );
                oldInstalled = applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        if (!oldInstalled) return false;
        repository.setAutoTradeEnabled(false);
        repository.notifyUser(
                "자동매매 중지",
                "구버전 AVS(2.5.50 이하)가 함께 설치되어 자동매매를 중지했습니다. " +
                        "구버전 앱의 자동매매를 중지하고 앱을 삭제한 뒤 다시 시작하세요."
        );
        return true;
    }
    /**
     * Minutes since midnight. E.g. 08:59 is 539 and counts, while 09:00 is 540 and does not, so
     * the window is 08:00 inclusive to 09:00 exclusive on a potential trading day.
     */
    public static boolean isPreopenWindow(ZonedDateTime now) {
        int minute = now.getHour() * 60 + now.getMinute();
        return KoreaTradingCalendar.isPotentialTradingDay(now.toLocalDate())
                && minute >= 8 * 60 && minute < 9 * 60;
    }
    /**
     * Reads a flag from a private preferences file; a null context counts as not exited.
     */
    public static boolean isExplicitlyExited(Context context) {
        return context != null && context.getApplicationContext()
                .getSharedPreferences("avs_service_lifecycle", Context.MODE_PRIVATE)
                .getBoolean("explicitly_exited", false);
    }
    /**
     * A run counts as missed when, on a trading day before 15:20, today's timeStr time has passed
     * and last is earlier. E.g. timeStr 09:05 with now 10:00 gives true if last is from yesterday
     * and false if last is 09:05 today. At 15:20 exactly the result is already false.
     */
    public static boolean shouldCatchUp(
            String timeStr,
            long last,
            ZonedDateTime now
    ) {
        if (
                !KoreaTradingCalendar
                        .isPotentialTradingDay(
                                now.toLocalDate()
                        )
        ) return false;
        if (
                !now.toLocalTime()
                        .isBefore(
                                LocalTime.of(15, 20)
                        )
        ) return false;
        try {
            long scheduled = now.toLocalDate()
                    .atTime(LocalTime.parse(timeStr))
                    .atZone(now.getZone())
                    .toInstant()
                    .toEpochMilli();
            return now.toInstant()
                    .toEpochMilli() >= scheduled
                    && last < scheduled;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
    /**
     * Attempts outside 0..RETRY_DELAYS_MS.length-1 are refused before the error is examined. The
     * loop then walks the cause chain, so a socket error wrapped in another exception still
     * counts.
     */
    public static boolean isRetryableError(int attempt, Exception error) {
        if (attempt < 0 || attempt >= RETRY_DELAYS_MS.length) return false;
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SocketTimeoutException
                    || current instanceof SocketException) return true;
            // A null message becomes empty and matches no phrase, and Locale.ROOT lowercasing
            // makes the English phrases case-insensitive. The connection and unexpected-end
            // phrases count only on an IOException.
            String message = current.getMessage() == null
                    ? "" : current.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("timeout") || message.contains("timed out")
                    || message.contains("gateway") || message.contains("egw002")
                    || message.contains("egw003") || message.contains("connection reset")
                    || message.contains("계좌 조회 실패") || message.contains("체결내역 동기화 실패")
                    || message.contains("추천종목 표본 부족") || message.contains("후보 표본 부족")
                    || message.contains("공통 시장데이터 응답") || message.contains("스캔 결과가 없습니다")
                    || (current instanceof IOException && (message.contains("connection")
                    || message.contains("unexpected end")))) return true;
        }
        return false;
    }

}
