/*
 * Builds the multi-line Korean explanation of an exit policy shown to the user. Stop and
 * take-profit rates come from a HorizonTradingPolicy, and the profit-guard thresholds come from
 * PerformanceTradingPolicy.
 */
package com.jalrorio.mobile.model;

import java.util.Locale;

/** User-facing explanation text for an exit policy. */
public final class ExitPolicyDescription {
    private ExitPolicyDescription() {}

    public static String describe(HorizonTradingPolicy settings, boolean profitGuard) {
        // For policies that require confirmation, automaticStopLossRate returns the hard stop for
        // both calls, so the two automatic figures match (18.0 for the mid-term bucket); the
        // ordinary stop then appears in the separate line below.
        String stop1 = value(settings.automaticStopLossRate(0));
        String stop2 = value(settings.automaticStopLossRate(1));
        StringBuilder builder = new StringBuilder()
                .append(settings.bucket).append(" 기준\n")
                .append("자동손절 1차 -").append(stop1).append("% / 2차 -").append(stop2).append("%\n")
                .append("분할익절 +").append(value(settings.takeProfit1)).append("% / +")
                .append(value(settings.takeProfit2)).append("% / +")
                .append(value(settings.takeProfit3)).append("%");
        if (profitGuard) {
            double activation = PerformanceTradingPolicy.activation(settings);
            builder.append("\n수익보호 +").append(value(activation)).append("%부터 ")
                    .append("· 최고수익 대비 ").append(value(PerformanceTradingPolicy.giveback(settings)))
                    .append("%p 하락");
        } else {
            builder.append("\n최고수익 추적 보호 미적용 · 수동 설정 기준");
        }
        if (settings.confirmationRequiredForNormalStop) {
            builder.append("\n일반 손절 -").append(value(settings.stopLossRate)).append("% / 2차 -")
                    .append(value(Math.min(settings.hardStopLossRate, settings.stopLossRate + 2d)))
                    .append("%: 보유 이후 완료 일봉 2거래일 연속 추세 훼손과 최신 자료 확인 시 적용. 미확인 시 비상선 유지.");
        }
        builder.append("\n익절 완료·수익보호 활성화 후에는 주문계획의 보호가가 우선합니다.");
        return builder.toString();
    }

    /**
     * Formats to one decimal place in the Korean locale, so 8d prints as 8.0.
     */
    private static String value(double number) { return String.format(Locale.KOREA, "%.1f", number); }
}
