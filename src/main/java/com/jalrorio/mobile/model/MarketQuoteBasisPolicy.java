/*
 * Maps overnight quote keys to ticker symbols, classifies symbols by suffix, and shortens futures
 * symbols using a contract name. REVISION is the basis tag that MarketContextPolicy requires on
 * stored quotes before it uses them.
 */
package com.jalrorio.mobile.model;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * 야간 시세 기준(전일 세션 종가) 정책과 키별 종목 기호.
 */
public final class MarketQuoteBasisPolicy {
    /** 시세 기준 리비전. 저장된 시세의 basis 값과 비교된다. */
    public static final String REVISION = "previous-session-close-v2";

    private MarketQuoteBasisPolicy() {}

    public static String symbol(String key) {
        // Unknown keys give an empty string, which type() then reports as INDEX. A null key throws
        // NullPointerException from the switch.
        switch (key) {
            case "nasdaq100": return "NQ=F";
            case "nasdaqspot": return "^IXIC";
            case "sp500": return "ES=F";
            case "sp500spot": return "^GSPC";
            case "dowspot": return "^DJI";
            case "usdkrw": return "KRW=X";
            case "oil": return "CL=F";
            case "gold": return "GC=F";
            case "silver": return "SI=F";
            case "copper": return "HG=F";
            case "us10y": return "^TNX";
            default: return "";
        }
    }

    /** 선물 기호(=F)를 계약 월 코드와 연도로 줄인다. 예: NQ=F, "Jun 26" → NQM26. 해석에 실패하면 원래 기호. */
    public static String compactInstrument(String symbol, String contractName) {
        // The last six characters of the contract name must read as a US-locale short month, a
        // space and a two-digit year.
        if (!symbol.endsWith("=F") || contractName.length() < 6) return symbol;
        try {
            YearMonth month = YearMonth.parse(
                    contractName.substring(contractName.length() - 6),
                    DateTimeFormatter.ofPattern("MMM yy", Locale.US));
            // Month values 1 to 12 index the letter string, so a December contract selects Z.
            char code = "FGHJKMNQUVXZ".charAt(month.getMonthValue() - 1);
            return symbol.substring(0, symbol.length() - 2) + code
                    + month.format(DateTimeFormatter.ofPattern("yy"));
        } catch (RuntimeException invalid) {
            return symbol;
        }
    }

    public static String type(String symbol) {
        return symbol.endsWith("=F") ? "FUTURE" : (symbol.endsWith("=X") ? "CURRENCY" : "INDEX");
    }

    public static String[] keys() {
        // Returns a fresh array on each call, with the same keys that symbol() maps.
        return new String[] {"nasdaq100", "nasdaqspot", "sp500", "sp500spot", "dowspot", "usdkrw",
                "oil", "gold", "silver", "copper", "us10y"};
    }
}
