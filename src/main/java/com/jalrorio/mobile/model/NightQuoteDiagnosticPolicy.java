/*
 * Maps a quote error text to a status label. Failure words give an empty result, off-hours text
 * gives the off-hours label, connection and waiting texts give the waiting label, and anything
 * else gives empty.
 */
package com.jalrorio.mobile.model;

import java.util.Locale;

/** Keeps expected disabled/closed states separate from transport failures. */
public final class NightQuoteDiagnosticPolicy {
    private NightQuoteDiagnosticPolicy() {}

    public static String expectedState(String error) {
        if (error == null || error.isEmpty()) return "";
        String lower = error.toLowerCase(Locale.ROOT);
        // Failure words are checked first, so a text that mentions both a failure and off-hours
        // still returns empty.
        if (lower.contains("timeout") || lower.contains("오류")
                || lower.contains("실패") || lower.contains("egw")) return "";
        if (error.contains("거래시간 외")) return "거래시간 외";
        if (error.contains("재연결 중") || error.contains("연결 중")
                || error.contains("체결 대기") || error.contains("갱신 대기")
                || error.contains("재접속 대기")) return "시세 수신 대기";
        return "";
    }
}
