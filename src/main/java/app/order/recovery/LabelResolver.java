/*
 * Resolves a ticker's display name and a dominant investment-style label for the owning
 * TradingService, and the overrides map takes precedence in both. The label comes from scoring the
 * ticker's technical snapshot four ways through ScreenerEngine and keeping the entry with the
 * highest score.
 */
package app.order.recovery;

import com.jalrorio.mobile.model.SwitchFunction;

import app.scoring.ScreenerEngine;
import app.scoring.TechnicalSnapshot;
import app.scoring.TickerNormalizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 종목 표시값과 대표 투자유형(단기·중기·장기·알파 바이퍼)을 구합니다.
 * 지정값(overrides)이 있으면 그것을 우선합니다.
 */
public final class LabelResolver implements TickerNormalizer {
    public final TradingService owner;
    public final HashMap<String, String> overrides;

    public LabelResolver(TradingService owner, HashMap<String, String> overrides) {
        this.owner = owner;
        this.overrides = overrides;
    }

    @Override
    public String normalize(String ticker) {
        // An override value wins, otherwise the owner's display name is used; getOrDefault
        // evaluates displayNameOf even when an override exists.
        return overrides.getOrDefault(ticker, owner.displayNameOf(ticker));
    }

    public String pickDominantLabel(String ticker) {
        String override = overrides.getOrDefault(ticker, "");
        // A non-empty override skips scoring entirely.
        if (!override.isEmpty()) return override;
        TradingService owner = this.owner;
        String pick = "";
        TechnicalSnapshot snapshot = owner.dataSource.technicalSnapshot(ticker);
        // Without a ready snapshot no score is computed and pick stays empty.
        if (snapshot != null && snapshot.isReady()) {
            // Adding 100 to the anti-chase penalty before clamping gives the valuation score that
            // all four scorers share; a penalty of -15 gives 85 before clamping.
            double valuationScore = ScreenerEngine.clampScore(snapshot.technicalAntiChasePenalty + 100.0);
            Map<String, Double> scores = new LinkedHashMap<>();
            scores.put("단기", ScreenerEngine.scoreShortTerm(snapshot, valuationScore));
            scores.put("중기", ScreenerEngine.scoreMidTerm(50.0, snapshot.volatilityStabilityScore, valuationScore, snapshot));
            double score = ScreenerEngine.weightedAverage(snapshot.longTrendScore, 0.24, snapshot.volatilityStabilityScore, 0.20,
                    50.0, 0.14, snapshot.volatilityStabilityScore, 0.12);
            scores.put("장기", ScreenerEngine.capScore(
                    ScreenerEngine.boostScore(score, 50.0, snapshot.volatilityStabilityScore, snapshot),
                    valuationScore, snapshot));
            scores.put("알파 바이퍼", ScreenerEngine.scoreJalroRio(50.0, snapshot.volatilityStabilityScore, valuationScore, snapshot));
            // The entry with the largest score goes through SwitchFunction(28) and is cast to
            // String; an empty stream gives "".
            pick = (String) scores.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(new SwitchFunction(28))
                    .orElse("");
        }
        // An empty pick falls back to the override map's value, or "" when it has none.
        return pick.isEmpty() ? overrides.getOrDefault(ticker, "") : pick;
    }
}
