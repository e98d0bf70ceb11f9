/*
 * Converts KIS market caps given in 100-million-won units into won and formats won amounts with jo
 * and eok units, normalizing first so that small stored values are read as unconverted KIS
 * figures.
 */
package com.jalrorio.mobile.model;

import java.util.Locale;

/** 시가총액 금액의 단위 변환과 한국식 표시. */
public final class MarketValue {
    public static final long HUNDRED_MILLION_WON = 100_000_000L;
    public static final long TRILLION_WON = 1_000_000_000_000L;

    private MarketValue() {}

    public static long fromKisMarketCap(long kisValueInHundredMillionWon) {
        // Non-positive input gives 0, and overflow is capped at Long.MAX_VALUE.
        if (kisValueInHundredMillionWon <= 0L) return 0L;
        if (kisValueInHundredMillionWon > Long.MAX_VALUE / HUNDRED_MILLION_WON) {
            return Long.MAX_VALUE;
        }
        return kisValueInHundredMillionWon * HUNDRED_MILLION_WON;
    }

    /**
     * 절댓값이 1억 미만인 값은 억원 단위의 KIS 원본 값으로 보고 원 단위로 환산한다.
     */
    public static long normalizeMarketCapWon(long storedWon) {
        // Long.MIN_VALUE has no positive absolute value, so it is mapped to MAX_VALUE and the
        // value is returned unchanged. Example: -5 becomes -500,000,000.
        long magnitude = storedWon == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(storedWon);
        if (magnitude > 0L && magnitude < HUNDRED_MILLION_WON) {
            long restored = fromKisMarketCap(magnitude);
            return storedWon < 0L ? -restored : restored;
        }
        return storedWon;
    }

    public static String formatMarketCap(long wonValue) {
        long normalizedWonValue = normalizeMarketCapWon(wonValue);
        boolean negative = normalizedWonValue < 0L;
        long magnitude = normalizedWonValue == Long.MIN_VALUE
                ? Long.MAX_VALUE : Math.abs(normalizedWonValue);
        String sign = negative ? "-" : "";
        if (magnitude >= TRILLION_WON) {
            long jo = magnitude / TRILLION_WON;
            // Example: 1,250,000,000,000 won gives jo 1 and eok 2,500, printed as 1조 2,500억원. Any
            // remainder under 100 million won is dropped.
            long eok = (magnitude % TRILLION_WON) / HUNDRED_MILLION_WON;
            if (eok == 0L) {
                return String.format(Locale.KOREA, "%s%,d조원", sign, jo);
            }
            return String.format(Locale.KOREA, "%s%,d조 %,d억원", sign, jo, eok);
        }
        if (magnitude >= HUNDRED_MILLION_WON) {
            return String.format(Locale.KOREA, "%s%,d억원", sign,
                    magnitude / HUNDRED_MILLION_WON);
        }
        // After normalization only zero falls below 100 million, so this prints 0원.
        return String.format(Locale.KOREA, "%s%,d원", sign, magnitude);
    }
}
