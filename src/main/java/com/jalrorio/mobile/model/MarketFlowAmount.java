package com.jalrorio.mobile.model;

import java.math.BigDecimal;

/**
 * KIS 투자자별 거래대금은 백만 원 단위로 들어온다. 앱 내부 계산과 저장은 원 단위를 사용한다.
 */
public final class MarketFlowAmount {
    /** 저장에 쓰는 수급 금액 단위. */
    public static final String STORAGE_UNIT = "KRW";

    private static final long KIS_MILLION_WON = 1_000_000L;

    private MarketFlowAmount() {}

    public static long fromKisMillionWon(long millionWon) {
        // Saturates instead of overflowing. For example, 1,234 becomes 1,234,000,000 won.
        if (millionWon > Long.MAX_VALUE / KIS_MILLION_WON) return Long.MAX_VALUE;
        if (millionWon < Long.MIN_VALUE / KIS_MILLION_WON) return Long.MIN_VALUE;
        return millionWon * KIS_MILLION_WON;
    }

    /** 쉼표를 제거한 뒤 숫자로 해석 가능한지 확인한다. null·공백 문자열은 false. */
    public static boolean isNumeric(String raw) {
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            // Only commas are stripped. BigDecimal also accepts a sign, a decimal point and
            // exponent forms such as "1e3".
            new BigDecimal(raw.replace(",", "").trim());
            return true;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }
}
