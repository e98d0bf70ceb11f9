/*
 * Scores market risk for new buying. evaluate counts valid and adverse signals from same-day
 * investor flow in a MarketSnapshot and from overnight quotes read through a key lookup, and
 * Context turns the adverse count into a buy scale. Anything stale, written under another quote
 * basis, or unparsable is skipped. ageValid is the freshness test shared with
 * MarketResponsePolicy, and targetWeight applies a release scale to a requested weight.
 */
package com.jalrorio.mobile.model;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

/** 순수 시장 컨텍스트 판정. 수급과 야간 시세 신호로 신규 매수 비율을 정한다. */
public final class MarketContextPolicy {
    public static final String REVISION = "fresh-context-v2-previous-close";
    private static final long FLOW_TTL_MS = 5L * 60L * 1000L;
    private static final long SIGNAL_TTL_MS = 18L * 60L * 60L * 1000L;

    public static final class Context {
        public final int adverseSignals; public final int validSignals;
        public final double newBuyScale; public final String reason;
        public Context(int adverse, int valid, String reason) {
            adverseSignals = adverse; validSignals = valid;
            // Zero adverse signals give 1.0, one gives 0.875, and two or more give 0.75, so the
            // scale never drops below 0.75 even though up to six signals can be adverse.
            newBuyScale = 1.0 - Math.min(2, adverse) * 0.125; this.reason = reason;
        }
    }

    private MarketContextPolicy() {}

    public static boolean ageValid(long capturedAt, long now, long ttlMs) {
        // Rejects unset or future timestamps. With the five-minute flow TTL, an age of exactly
        // 300000 ms passes and 300001 fails.
        return capturedAt > 0L && capturedAt <= now && now - capturedAt <= ttlMs;
    }

    public static Context evaluate(MarketSnapshot snapshot, Function<String, String> values,
                                   long nowMs) {
        int adverse = 0; int valid = 0; StringBuilder reason = new StringBuilder();
        // Flow dates are compared as yyyyMMdd in Seoul time, so a hyphenated yyyy-MM-dd flow date
        // matches once its hyphens are stripped.
        String today = Instant.ofEpochMilli(nowMs).atZone(ZoneId.of("Asia/Seoul"))
                .toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        if (snapshot != null && ageValid(snapshot.flowFetchedAt, nowMs, FLOW_TTL_MS)) {
            if (snapshot.kospiFlowAvailable && today.equals(snapshot.kospiFlowDate.replace("-", ""))) {
                valid++;
                if (snapshot.kospiForeignNetBuy < 0L && snapshot.kospiInstitutionNetBuy < 0L) {
                    adverse++; reason.append("코스피 외국인·기관 동반 순매도; ");
                }
            }
            if (snapshot.kosdaqFlowAvailable && today.equals(snapshot.kosdaqFlowDate.replace("-", ""))) {
                valid++;
                if (snapshot.kosdaqForeignNetBuy < 0L && snapshot.kosdaqInstitutionNetBuy < 0L) {
                    adverse++; reason.append("코스닥 외국인·기관 동반 순매도; ");
                }
            }
        }
        String[] keys = {"nasdaq100", "usdkrw", "oil", "us10y"};
        double[] thresholds = {-1.5, 1.0, 3.0, 2.0};
        for (int i = 0; i < keys.length; i++) try {
            String key = "night_" + keys[i] + "_";
            // A null lookup result fails both checks, so an absent key is skipped rather than
            // counted.
            if (!MarketQuoteBasisPolicy.REVISION.equals(values.apply(key + "basis"))
                    || !"".equals(values.apply(key + "error"))) continue;
            long quoted = Long.parseLong(values.apply(key + "quoted_at"));
            double value = Double.parseDouble(values.apply(key + "value").replace(",", "").trim());
            double move = Double.parseDouble(values.apply(key + "change"));
            if (!ageValid(quoted, nowMs, SIGNAL_TTL_MS) || !Double.isFinite(value) || value <= 0.0
                    || !Double.isFinite(move)) continue;
            valid++;
            // Only the Nasdaq key alerts on a fall (change at or below -1.5); the others alert on
            // a rise at or above their own threshold.
            boolean alert = i == 0 ? move <= thresholds[i] : move >= thresholds[i];
            if (alert) { adverse++; reason.append(keys[i]).append(" 위험 변화; "); }
        } catch (RuntimeException ignored) {}
        return new Context(adverse, valid, reason.length() == 0
                ? "확인된 위험 신호 없음 · 미확보 자료는 중립이 아닌 미반영" : reason.toString());
    }

    public static double targetWeight(double requestedWeight, long excessCash, long marketValue,
                                      double releaseScale) {
        if (marketValue <= 0L || !Double.isFinite(requestedWeight)) return 0.0;
        double investedWeight = Math.max(0L, excessCash) / (double) marketValue;
        double adjustable = Math.max(0.0, requestedWeight - investedWeight);
        // Example: requested 0.5, excessCash 200 and marketValue 1000 give invested 0.2 and
        // adjustable 0.3. A releaseScale of 0.5 is raised to 0.75, so the result is 0.2 + 0.225 =
        // 0.425.
        return Math.min(requestedWeight, investedWeight + adjustable
                * Math.max(0.75, Math.min(1.0, releaseScale)));
    }
}
