/*
 * Turns scan results, an account snapshot and market conditions into a portfolio plan made of
 * sector scores, per-ticker weight targets, order items and rejection reasons. buildPortfolioPlan
 * screens candidates through the staged entry-price check and scores sectors from the survivors.
 * It then ranks held positions into targets, fills free slots with new entries and rescales
 * weights through rescaleTargets before handing the targets to buildOrderItems. buildOrderItems
 * turns positions and targets into exit, cash-restore, position-limit sell and staged buy items,
 * drawing down shared deployable-cash and daily buy/sell budgets in list order, so earlier items
 * limit later ones. buildHoldingProtectionPlan reuses buildOrderItems with current holdings as
 * targets, and buyBlockReason reuses the sector scoring and investment-grade gate for one ticker.
 * All methods are static and keep no state between calls.
 */
package app.scoring;

import com.jalrorio.mobile.model.AccountSnapshot;
import com.jalrorio.mobile.model.AdaptivePortfolioPolicy;
import com.jalrorio.mobile.model.AiPortfolioPolicy;
import com.jalrorio.mobile.model.AutoOrderQuantityPolicy;
import com.jalrorio.mobile.model.CashReservePolicy;
import com.jalrorio.mobile.model.ExitExecutionPolicy;
import com.jalrorio.mobile.model.HorizonTradingPolicy;
import com.jalrorio.mobile.model.MarketSnapshot;
import com.jalrorio.mobile.model.NumericExtractor;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OperationSettings;
import com.jalrorio.mobile.model.OrderPlanItem;
import com.jalrorio.mobile.model.PerformanceTradingPolicy;
import com.jalrorio.mobile.model.PortfolioPositionLimitPolicy;
import com.jalrorio.mobile.model.PortfolioSafetyPolicy;
import com.jalrorio.mobile.model.PortfolioTarget;
import com.jalrorio.mobile.model.Position;
import com.jalrorio.mobile.model.PositionHorizon;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.RetainedExposurePolicy;
import com.jalrorio.mobile.model.ScanResult;
import com.google.android.gms.internal.ads.cs;
import com.google.android.gms.internal.ads.PlannerDependencies;

import app.order.recovery.EntryPriceState;
import app.order.recovery.LabelResolver;
import app.order.recovery.NumberSummer;
import app.order.recovery.TradingService;
import app.text.TextFormatter;
import planning.EventDataBuilder;
import app.sorting.PortfolioTargetComparator;
import app.portfolio.SetMembershipKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds portfolio targets and order plans from scan results, account state
 * and market condition.
 */
public final class PortfolioPlanner {

    // ── Sector scoring ──────────────────────────────────────────────────────

    public static ArrayList<SectorScore> buildSectorScores(List<ScanResult> results,
            MarketSnapshot market, TickerNormalizer tickerNormalizer) {
        // Per-sector accumulators: minScore sums clamped trading value, maxScore sums change rate,
        // threshold sums scan score, minCount counts results and maxCount counts results whose
        // change rate is positive.
        Map<String, ScoreBounds> accumulators = new HashMap<>();
        double total = 0.0;
        for (ScanResult result : results) {
            String sector = sectorOf(result.ticker, tickerNormalizer);
            ScoreBounds bounds = accumulators.computeIfAbsent(sector, key -> new ScoreBounds());
            // Negative trading values are clamped to zero, so they can shrink neither a sector's
            // value nor the overall total used for shares.
            double tradingValue = Math.max(0.0, result.tradingValue);
            bounds.minScore += tradingValue;
            bounds.maxScore += result.changeRate;
            bounds.threshold += result.score;
            bounds.minCount++;
            if (result.changeRate > 0.0) {
                bounds.maxCount++;
            }
            total += tradingValue;
        }
        // The largest sector trading value is the reference for valueScore; when every sector has
        // zero value, valueScore is zero for all of them.
        double maxValue = 0.0;
        for (ScoreBounds bounds : accumulators.values()) {
            maxValue = Math.max(maxValue, bounds.minScore);
        }
        // Without a market snapshot the benchmark is 0.0, so momentum is measured against a flat
        // market and the rebound case, which needs a benchmark of at most −1, cannot trigger.
        double marketAverage = market == null ? 0.0 : (market.kospiChangeRate + market.kosdaqChangeRate) / 2.0;
        ArrayList<SectorScore> result = new ArrayList<>();
        for (Map.Entry<String, ScoreBounds> entry : accumulators.entrySet()) {
            ScoreBounds bounds = entry.getValue();
            double averageChange = bounds.minCount == 0 ? 0.0 : bounds.maxScore / bounds.minCount;
            double averageScore = bounds.minCount == 0 ? 0.0 : bounds.threshold / bounds.minCount;
            double positiveRatio = bounds.minCount == 0 ? 0.0 : (double) bounds.maxCount / bounds.minCount;
            // A square root keeps smaller sectors from being crushed: a sector with a quarter of
            // the top sector's trading value gets 35 × √0.25 = 17.5 of the 35 points.
            double valueScore = maxValue <= 0.0 ? 0.0 : 35.0 * Math.sqrt(bounds.minScore / maxValue);
            // Maps relative change from −5 to +5 onto 0–25 points: an average change of 2.0
            // against a market average of 0.0 gives 25 × 0.7 = 17.5; a relative change of −5 or
            // less gives 0, and +5 or more gives 25.
            double momentumScore = 25.0 * Math.max(0.0, Math.min(1.0, (averageChange - marketAverage + 5.0) / 10.0));
            double breadthScore = 20.0 * positiveRatio;
            // The average scan score is treated as a 0–100 value and clamped, so an average of 60
            // adds 12 points and anything above 100 adds 20.
            double intradayScore = 20.0 * Math.max(0.0, Math.min(1.0, averageScore / 100.0));
            // The rebound bonus needs a market average of at most −1, a theme sector name, an
            // average change in (−12, −0.5], and at least 15 value points, which is roughly 18% of
            // the top sector's trading value because 35 × √0.184 ≈ 15.
            boolean correctionRebound = marketAverage <= -1.0
                    && isThemeSector(entry.getKey())
                    && averageChange <= -0.5
                    && averageChange > -12.0
                    && valueScore >= 15.0;
            double reboundScore = correctionRebound ? 8.0 : 0.0;
            // Every component is non-negative, so after the cap the score lies in 0–100;
            // sectorWeightFactor and sectorScore rely on that range.
            double sectorScore = Math.min(100.0, valueScore + momentumScore + breadthScore + intradayScore + reboundScore);
            // Labels are chosen in priority order: the rebound label first, then a
            // relative-strength label that needs at least 2 points over the market and at least
            // half the results positive, then score bands at 65 and 45, then the lowest label.
            String label;
            if (correctionRebound) {
                label = "\uC870\uC815\uAE30\uD68C";
            } else if (averageChange - marketAverage >= 2.0 && positiveRatio >= 0.5) {
                label = "\uC2DC\uC7A5\uC6B0\uC704";
            } else if (sectorScore >= 65.0) {
                label = "\uC8FC\uB3C4";
            } else if (sectorScore >= 45.0) {
                label = "\uC911\uB9BD";
            } else {
                label = "\uC57D\uC138";
            }
            // share is this sector's fraction of all clamped trading value, and 0.0 when that
            // total is zero.
            result.add(new SectorScore(entry.getKey(), sectorScore, total <= 0.0 ? 0.0 : bounds.minScore / total, label));
        }
        // Highest score comes first; ties go to the sector with the larger trading share.
        result.sort(Comparator.comparingDouble((SectorScore item) -> item.score).reversed()
                .thenComparing(Comparator.comparingDouble((SectorScore item) -> item.share).reversed()));
        return result;
    }

    // ── Sector helpers ──────────────────────────────────────────────────────

    /**
     * Delegates to {@link PortfolioSafetyPolicy#sector(String, String, String)}.
     */
    public static String sectorOf(String ticker, TickerNormalizer tickerNormalizer) {
        // A null normalizer passes an empty string as the third argument instead of failing.
        return PortfolioSafetyPolicy.sector(ticker, "",
                tickerNormalizer == null ? "" : tickerNormalizer.normalize(ticker));
    }

    public static boolean isThemeSector(String sector) {
        // Matching is by substring, so any sector name containing one of the keywords qualifies
        // and null never does; the rebound bonus and isMarketDipBuyable both depend on it.
        return sector != null && (sector.contains("반도체") || sector.contains("AI")
                || sector.contains("전력") || sector.contains("방산")
                || sector.contains("바이오") || sector.contains("2차전지")
                || sector.contains("자동차") || sector.contains("조선"));
    }

    /**
     * Turns a sector score into a weight multiplier: score 50 gives 0.80 + 0.20 = 1.00 and score
     * 100 gives 1.20, so scores in 0–100 land in 0.80–1.20, and a missing sector gets the 0.80
     * floor.
     */
    public static double sectorWeightFactor(SectorScore sector) {
        if (sector == null) {
            return 0.80;
        }
        return 0.80 + sector.score / 250.0;
    }

    // ── Strategy name selection ─────────────────────────────────────────────

    public static String strategyName(OperationMode mode, PositionHorizon horizon, MarketSnapshot market) {
        // MANUAL and POSITION never read market, so a null snapshot is accepted for those modes
        // only.
        if (mode == OperationMode.MANUAL) {
            return "manual";
        }
        if (mode == OperationMode.POSITION) {
            // Any other horizon, null included, maps to trend_mid.
            return horizon == PositionHorizon.SHORT ? "qdp_short"
                    : horizon == PositionHorizon.LONG ? "quality_long"
                    : horizon == PositionHorizon.ALPHA ? "alpha_viper" : "trend_mid";
        }
        // The remaining modes dereference market.regime, so market must be non-null here; a regime
        // other than RISK_ON or RISK_OFF falls back to baseline.
        return market.regime == MarketSnapshot.Regime.RISK_ON ? "alpha_surge"
                : market.regime == MarketSnapshot.Regime.RISK_OFF ? "adaptive_pullback" : "baseline";
    }

    // ── Main portfolio plan builder ─────────────────────────────────────────

    public static EventDataBuilder buildPortfolioPlan(OperationMode mode, PositionHorizon horizon,
            MarketSnapshot market, AccountSnapshot account, List<ScanResult> candidates,
            int currentRevision, OperationSettings settings, long capital,
            LabelResolver labelResolver,
            Set<String> excludedTickers,
            PlannerDependencies adaptiveEntry,
            LabelResolver bucketResolver,
            HashSet<String> qdpPriority) {
        // The trading service and entry price state held here price stage-1 entries in this method
        // and staged buys again inside buildOrderItems.
        TradingService baseEngine = (TradingService) adaptiveEntry.tradingService;
        // Portfolio ids come from the clock; plan ids use the first 8 characters of a random UUID,
        // upper-cased.
        String portfolioId = "PF-" + System.currentTimeMillis();
        String planId = "PLAN-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        // The revision always moves forward and never drops below 1: current 4 gives 5, and
        // current −3 gives 1.
        int revision = Math.max(1, currentRevision + 1);
        String strategyName = strategyName(mode, horizon, market);
        // Holds one reason code per rejected ticker; at the end, reasons are removed for tickers
        // that reach the plan and a default is filled in for the rest.
        HashMap<String, String> rejectionReasons = new HashMap<>();

        // Only candidates whose stage-1 entry price raises no entry block go on; rejected ones
        // never reach sector scoring, ranking or entry selection, and they keep
        // ENTRY_REFERENCE_CONFLICT to the end.
        ArrayList<ScanResult> entryCandidates = new ArrayList<>();
        for (ScanResult candidate : candidates) {
            long entryPrice = baseEngine.stagePrice((EntryPriceState) adaptiveEntry.entryPriceState,
                    candidate.ticker, 1, candidate.price);
            if (PerformanceTradingPolicy.entryPlanBlock(
                    baseEngine.dataSource.technicalSnapshot(candidate.ticker), entryPrice).isEmpty()) {
                entryCandidates.add(candidate);
            } else {
                rejectionReasons.put(candidate.ticker, "ENTRY_REFERENCE_CONFLICT");
            }
        }

        // Sector scores come from the surviving candidates only, so a sector whose candidates all
        // failed has no score and gets the neutral defaults downstream (sector score 0, factor
        // 0.80).
        ArrayList<SectorScore> sectorScores = buildSectorScores(entryCandidates, market, labelResolver);
        ArrayList<PortfolioTarget> targets = new ArrayList<>();
        HashMap<String, SectorScore> sectorMap = new HashMap<>();
        for (SectorScore sector : sectorScores) {
            sectorMap.put(sector.sector, sector);
        }

        // Collects every held ticker that becomes a target; the new-entry passes skip these, so a
        // held ticker is never added twice.
        Set<String> candidateTickers = new HashSet<>();
        HashMap<String, ScanResult> candidateMap = new HashMap<>();
        for (ScanResult scanResult : entryCandidates) {
            candidateMap.put(scanResult.ticker, scanResult);
        }

        // Total value is floored at 1 so the weight divisions below never divide by zero.
        double totalValue = Math.max(1L, account.totalValue);
        double currentWeight = account.evaluationAmount / totalValue;
        double alloc = AdaptivePortfolioPolicy.fundedStockWeight(market, settings,
                account.evaluationAmount, capital);
        // Outside AI mode the slot count is the allocation over the per-position cap, rounded up
        // and then bounded: alloc 0.5 with cap 0.2 gives ceil(2.5) = 3, then the minimum with
        // settings.maxPositions and at least 1; the 0.01 floor keeps a zero cap from dividing by
        // zero.
        int maxPositions;
        if (mode == OperationMode.AI) {
            maxPositions = AdaptivePortfolioPolicy.positionCount(capital, market, settings);
        } else {
            maxPositions = Math.max(1, Math.min(settings.maxPositions,
                    (int) Math.ceil(alloc / Math.max(0.01, settings.maxPositionRatio))));
        }
        // Each slot gets an equal share that never exceeds the cap: alloc 0.5 over 3 slots gives
        // 0.1667, which is below a 0.2 cap.
        double baseWeight = Math.min(settings.maxPositionRatio,
                alloc / Math.max(1, maxPositions));

        // Bucket quotas exist only in AI mode; every hasBucketCapacity call in this method sits
        // behind an AI check, so the empty map outside AI is never consulted.
        Map<String, Integer> aiSlots = mode == OperationMode.AI
                ? AiPortfolioPolicy.slotTargets(maxPositions) : new HashMap<>();

        // Held positions are ranked by candidateScore and then by market value; this order decides
        // which holdings win sectors and buckets in the AI passes, and it is the order in which
        // held targets are added.
        List<Position> positions = new ArrayList<>(account.positions);
        positions.sort(Comparator.comparingDouble((Position pos) ->
                candidateScore(pos, candidateMap, sectorMap, labelResolver)).reversed()
                .thenComparing(Comparator.comparingLong((Position pos) -> pos.marketValue).reversed()));
        // A holding counts as substantial at 80% of one base slot: capital 10,000,000 × 0.1667
        // gives about 1,666,667, so the threshold is 1,333,334.
        long minimumRetainValue = Math.max(1L,
                Math.round(Math.max(1L, Math.round(capital * baseWeight)) * 0.80));
        Set<String> rankSelected;
        if (mode == OperationMode.AI) {
            rankSelected = new HashSet<>();
            // Once the position count is reached, the remaining selection passes are skipped.
            rankSelection:
            {
                // One holding per sector across all three passes; the first two passes also share
                // the bucket counts.
                Set<String> selectedSectors = new HashSet<>();
                HashMap<String, Integer> bucketCounts = new HashMap<>();
                // The first pass keeps strong holdings: recommendable candidates scoring at least
                // 45, or holdings above the retain threshold, as long as their bucket quota and
                // sector are still free.
                for (Position pos : positions) {
                    if (pos.quantity <= 0L) {
                        continue;
                    }
                    ScanResult candidate = candidateMap.get(pos.ticker);
                    boolean strongRank = candidate != null
                            && RecommendationPolicy.isRecommendable(candidate)
                            && candidate.score >= 45.0;
                    boolean substantialHolding = pos.marketValue >= minimumRetainValue;
                    if (strongRank || substantialHolding) {
                        String bucket = resolveBucket(pos.ticker, candidate, horizon, bucketResolver);
                        if (hasBucketCapacity(bucket, bucketCounts, aiSlots)) {
                            String sector = sectorOf(pos.ticker, labelResolver);
                            if (!selectedSectors.contains(sector)) {
                                rankSelected.add(pos.ticker);
                                selectedSectors.add(sector);
                                incrementBucketCount(bucket, bucketCounts);
                                if (rankSelected.size() >= maxPositions) {
                                    break rankSelection;
                                }
                            }
                        }
                    }
                }
                // The second pass fills the remaining slots with any other holding that still fits
                // a bucket quota, again one per sector.
                for (Position pos : positions) {
                    if (pos.quantity <= 0L || rankSelected.contains(pos.ticker)) {
                        continue;
                    }
                    ScanResult candidate = candidateMap.get(pos.ticker);
                    String bucket = resolveBucket(pos.ticker, candidate, horizon, bucketResolver);
                    if (!hasBucketCapacity(bucket, bucketCounts, aiSlots)) {
                        continue;
                    }
                    String sector = sectorOf(pos.ticker, labelResolver);
                    if (!selectedSectors.contains(sector)) {
                        rankSelected.add(pos.ticker);
                        selectedSectors.add(sector);
                        incrementBucketCount(bucket, bucketCounts);
                        if (rankSelected.size() >= maxPositions) {
                            break rankSelection;
                        }
                    }
                }
                // The last pass ignores bucket quotas and enforces only one holding per sector;
                // since it is the block's final step, its plain break ends selection just like the
                // labeled breaks.
                for (Position pos : positions) {
                    if (pos.quantity <= 0L || rankSelected.contains(pos.ticker)) {
                        continue;
                    }
                    String sector = sectorOf(pos.ticker, labelResolver);
                    if (selectedSectors.contains(sector)) {
                        continue;
                    }
                    rankSelected.add(pos.ticker);
                    selectedSectors.add(sector);
                    if (rankSelected.size() >= maxPositions) {
                        break;
                    }
                }
            }
        } else {
            rankSelected = new HashSet<>();
        }
        // When more tickers are held than maxPositions, unselected AI holdings become watched
        // targets instead of being dropped.
        int rankedLiveCount = PortfolioPositionLimitPolicy.heldTickerCount(account.positions);
        boolean rankBasedAccountTrim = rankedLiveCount > maxPositions;
        // In AI mode every held sector starts with a count, so a new entry cannot open a second
        // position in a sector already held, whether or not that holding was selected.
        HashMap<String, Integer> retainedSectorCounts = new HashMap<>();
        if (mode == OperationMode.AI) {
            for (Position pos : account.positions) {
                if (pos.quantity > 0L) {
                    incrementCount(sectorOf(pos.ticker, labelResolver), retainedSectorCounts);
                }
            }
        }

        for (int i = 0; i < positions.size(); i++) {
            Position pos = positions.get(i);
            if (pos.quantity <= 0) {
                continue;
            }
            // An unselected AI holding counts as an over-limit trim only when the account holds
            // more tickers than allowed.
            boolean rankBasedTrim = mode == OperationMode.AI
                    && rankBasedAccountTrim
                    && !rankSelected.contains(pos.ticker);
            // Within the position limit, an unselected AI holding gets no target at all, and that
            // absence lets buildOrderItems plan a position-limit sell for it.
            if (mode == OperationMode.AI && !rankSelected.contains(pos.ticker)
                    && !rankBasedTrim) {
                continue;
            }
            candidateTickers.add(pos.ticker);
            ScanResult seed = candidateMap.get(pos.ticker);
            SectorScore sector = sectorMap.get(sectorOf(pos.ticker, labelResolver));
            boolean alreadyHot = seed != null && RecommendationPolicy.isOverheated(seed.changeRate);
            // A holding is watched if it is over the limit, or, in AI mode, if it has no
            // candidate, scores under 45, is overheated or fails the investment-grade gate; the
            // watched action makes buildOrderItems skip incremental buys for it.
            boolean keepHolding = rankBasedTrim || (mode == OperationMode.AI
                    && (seed == null
                    || seed.score < 45.0 || alreadyHot || !passesInvestmentGrade(seed, market, sector)));
            String bucket = mode == OperationMode.AI
                    ? resolveBucket(pos.ticker, seed, horizon, bucketResolver) : horizon.label;
            // Only AI holdings that pass every check get the equal slot weight; all others keep
            // their current weight, for example a market value of 2,000,000 on capital of
            // 10,000,000 gives 0.2.
            double weight = mode == OperationMode.AI && !keepHolding
                    ? baseWeight
                    : pos.marketValue / (double) Math.max(1L, capital);
            // buildOrderItems and rescaleTargets match these action strings literally, so changing
            // them changes buy and rescale behavior.
            String action = keepHolding ? "보유감시" : (alreadyHot ? "과열유지" : "유지");
            String suffix = seed == null
                    ? "기존 보유 · 잔고 기준 목표비중 재계산"
                    : "기존 보유 · 추천종목 점수 " + seed.score + " · 잔고 기준 목표비중 재계산";
            // Later suffix assignments overwrite earlier ones: the overheated note replaces the
            // score note, and the over-limit note replaces both.
            if (alreadyHot) {
                suffix = "기존 보유 · 당일 급등 추격매수 차단";
            }
            if (rankBasedTrim) {
                suffix = "보유 상한 초과 · 기존 보유 유지 · 신규 편입 보류";
            }
            if (keepHolding && seed != null && !alreadyHot) {
                suffix = suffix + " · 업종·상대강도 진입기준 미달 · 추가매수 없이 보유감시";
            }
            suffix = suffix + describeSector(sector);
            targets.add(new PortfolioTarget(portfolioId, pos.ticker, pos.name, bucket,
                    roundWeight(weight), pos.currentPrice, seed == null ? 0.0 : seed.score,
                    action, suffix, strategyName));
        }

        List<PortfolioTarget> planTargets;
        // MANUAL mode plans only existing holdings, with no new entries and no rescaling.
        if (mode == OperationMode.MANUAL) {
            planTargets = targets;
        } else {
            // Buckets already taken by retained targets count against the AI quotas for new
            // entries.
            HashMap<String, Integer> usedSlots = new HashMap<>();
            for (PortfolioTarget target : targets) {
                incrementBucketCount(target.bucket, usedSlots);
            }
            // Free slots are counted against all held tickers, not only the selected ones:
            // maxPositions 5 with 4 held gives 1 slot, and 6 held gives 0.
            int slots = Math.max(0, maxPositions - rankedLiveCount);
            // New funding is bounded by both the cash share and the gap to the allocation: cash of
            // 3,000,000 out of 10,000,000 is 0.3, alloc 0.6 minus current 0.5 is 0.1, so 0.1
            // remains; a negative gap becomes 0.
            double fundedRemaining = Math.max(0.0, Math.min(account.cash / totalValue,
                    alloc - currentWeight));
            // With no slot, or at most 0.1% funding left, every unheld candidate is rejected with
            // the code of the first blocking condition, and only the existing targets are
            // rescaled.
            if (slots == 0 || fundedRemaining <= 0.001) {
                for (ScanResult candidate : entryCandidates) {
                    if (!candidateTickers.contains(candidate.ticker)) {
                        rejectionReasons.put(candidate.ticker,
                                slots == 0 ? "POSITION_LIMIT" : "NO_NEW_FUNDING_WEIGHT");
                    }
                }
                planTargets = rescaleTargets(targets, mode, alloc, sectorMap, labelResolver,
                        settings.maxPositionRatio, account.positions, capital);
            } else {
                ArrayList<ScanResult> selectedEntries = new ArrayList<>();
                // Cash for new entries is capped by the daily buy limit and split evenly over the
                // free slots.
                long cash = Math.min(Math.max(0L, account.cash),
                        Math.round(capital * settings.maxDailyBuyRatio));
                // Entries may cost at most a third of one slot's budget per share: a budget of
                // 1,000,000 allows prices up to 333,333.
                long newEntryBudget = cash / Math.max(1, slots);
                // The score bar for regular entries rises with risk: 55 in RISK_OFF, 50 in NEUTRAL
                // and 45 otherwise; lower scores pass only as market-dip buys, and the AI fill-in
                // pass gives no such exception.
                double pullbackBar = market.regime == MarketSnapshot.Regime.RISK_OFF ? 55.0
                        : market.regime == MarketSnapshot.Regime.NEUTRAL ? 50.0 : 45.0;
                // Best entryScore first, with ties broken by the larger trading value.
                ArrayList<ScanResult> orderedEntries = new ArrayList<>(entryCandidates);
                orderedEntries.sort(Comparator.comparingDouble((ScanResult candidate) ->
                        entryScore(candidate, market, labelResolver, sectorMap)).reversed()
                        .thenComparing(Comparator.comparingLong((ScanResult candidate) ->
                                candidate.tradingValue).reversed()));
                if (mode == OperationMode.AI) {
                    // AI mode drops candidates that SectorQualityFilter rejects before any
                    // selection pass runs.
                    orderedEntries.removeIf(new SectorQualityFilter(
                            market, sectorMap, labelResolver, rejectionReasons));
                }
                // Priority tickers first; the score order is kept within each group.
                orderedEntries.sort(Comparator.comparingInt(new PriorityRanker(0, qdpPriority)));
                // With a priority set, round 0 considers only priority tickers and round 1 only
                // the rest; without one, a single round takes everything. Rounds stop once the
                // slots are filled.
                int prioRounds = qdpPriority.isEmpty() ? 1 : 2;
                for (int prioRound = 0; prioRound < prioRounds && selectedEntries.size() < slots; prioRound++) {
                    ArrayList<ScanResult> roundEntries = new ArrayList<>();
                    for (ScanResult candidate : orderedEntries) {
                        if (prioRounds == 1 || qdpPriority.contains(candidate.ticker) == (prioRound == 0)) {
                            roundEntries.add(candidate);
                        }
                    }
                    // One market-dip entry at most, taken before the regular picks.
                    for (ScanResult candidate : roundEntries) {
                        // The dip pass runs only while nothing is selected, so the plan has at
                        // most one dip entry; with a priority set, it admits only priority
                        // tickers, so it can pick only in round 0.
                        if (!selectedEntries.isEmpty()) {
                            break;
                        }
                        if (!qdpPriority.isEmpty() && !qdpPriority.contains(candidate.ticker)) {
                            continue;
                        }
                        // A dip entry must not be watch-only, must be recommendable as a pullback,
                        // must be dip-buyable in the current market, and must not already be held.
                        if (isWatchOnly(candidate) || !RecommendationPolicy.isPullbackRecommendable(candidate)
                                || !isMarketDipBuyable(candidate, market, labelResolver)
                                || candidateTickers.contains(candidate.ticker)) {
                            continue;
                        }
                        // The price cap applies to dip entries in every mode, whereas the regular
                        // pass applies it in AI mode only.
                        if (candidate.price > 0L && candidate.price <= newEntryBudget / 3L) {
                            if (mode == OperationMode.POSITION && !matchesHorizon(candidate, horizon)) {
                                rejectionReasons.put(candidate.ticker, "POSITION_HORIZON");
                                continue;
                            }
                            if (mode == OperationMode.AI && !hasBucketCapacity(candidate.bucket, usedSlots, aiSlots)) {
                                continue;
                            }
                            String sector = sectorOf(candidate.ticker, labelResolver);
                            // Dip entries respect the sector limit in every mode; outside AI the
                            // count map starts empty, so only selections made in this plan count.
                            if (retainedSectorCounts.getOrDefault(sector, 0) >= 1) {
                                continue;
                            }
                            selectedEntries.add(candidate);
                            incrementCount(sector, retainedSectorCounts);
                            incrementBucketCount(candidate.bucket, usedSlots);
                            break;
                        }
                    }
                    // Regular pass: the candidate must be recommendable, unheld, not yet selected
                    // and not chasing an intraday move; then horizon, bucket quota, score bar or
                    // dip eligibility, price cap and sector limit are checked in that order.
                    for (ScanResult candidate : roundEntries) {
                        if (selectedEntries.size() >= slots) break;
                        if (isWatchOnly(candidate) || !RecommendationPolicy.isRecommendable(candidate)
                                || candidateTickers.contains(candidate.ticker)) {
                            continue;
                        }
                        boolean duplicate = false;
                        for (ScanResult selected : selectedEntries) {
                            if (selected.ticker.equals(candidate.ticker)) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (duplicate || RecommendationPolicy.isEntryChase(candidate.changeRate)) {
                            continue;
                        }
                        if (mode == OperationMode.POSITION && !matchesHorizon(candidate, horizon)) {
                            continue;
                        }
                        if (mode == OperationMode.AI && !hasBucketCapacity(candidate.bucket, usedSlots, aiSlots)) {
                            continue;
                        }
                        // A score below the regime bar is accepted only when the candidate also
                        // qualifies as a market-dip buy.
                        if (candidate.score < pullbackBar && !isMarketDipBuyable(candidate, market, labelResolver)) {
                            continue;
                        }
                        if (mode == OperationMode.AI && (candidate.price <= 0L || candidate.price > newEntryBudget / 3L)) {
                            continue;
                        }
                        String sector = sectorOf(candidate.ticker, labelResolver);
                        // Outside AI mode, sector counts are neither checked nor incremented in
                        // this pass, so several new entries may share a sector.
                        if (mode == OperationMode.AI && retainedSectorCounts.getOrDefault(sector, 0) >= 1) {
                            rejectionReasons.put(candidate.ticker, "HELD_OR_SELECTED_SECTOR_LIMIT");
                            continue;
                        }
                        selectedEntries.add(candidate);
                        if (mode == OperationMode.AI) {
                            incrementCount(sector, retainedSectorCounts);
                        }
                        if (mode == OperationMode.AI) {
                            incrementBucketCount(candidate.bucket, usedSlots);
                        }
                        if (selectedEntries.size() >= slots) break;
                    }
                    // AI fill-in pass for slots still empty: it uses the regular filters but drops
                    // the bucket quota check and the dip exception to the score bar.
                    if (mode == OperationMode.AI && selectedEntries.size() < slots) {
                        for (ScanResult candidate : roundEntries) {
                            if (isWatchOnly(candidate) || !RecommendationPolicy.isRecommendable(candidate)
                                    || candidateTickers.contains(candidate.ticker)) {
                                continue;
                            }
                            boolean duplicate = false;
                            for (ScanResult selected : selectedEntries) {
                                if (selected.ticker.equals(candidate.ticker)) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (duplicate || RecommendationPolicy.isEntryChase(candidate.changeRate)
                                    || candidate.score < pullbackBar
                                    || candidate.price <= 0L || candidate.price > newEntryBudget / 3L) {
                                continue;
                            }
                            String sector = sectorOf(candidate.ticker, labelResolver);
                            if (retainedSectorCounts.getOrDefault(sector, 0) >= 1) {
                                rejectionReasons.put(candidate.ticker, "HELD_OR_SELECTED_SECTOR_LIMIT");
                                continue;
                            }
                            selectedEntries.add(candidate);
                            incrementCount(sector, retainedSectorCounts);
                            incrementBucketCount(candidate.bucket, usedSlots);
                            if (selectedEntries.size() >= slots) break;
                        }
                    }
                }

                // When no entry survives, only the existing targets are rescaled.
                if (selectedEntries.isEmpty()) {
                    planTargets = rescaleTargets(targets, mode, alloc, sectorMap, labelResolver,
                            settings.maxPositionRatio, account.positions, capital);
                } else {
                    // Outside AI, the remaining funding is split evenly over the new entries and
                    // capped per position: 0.1 over 2 entries gives 0.05 each.
                    int addSlots = Math.min(selectedEntries.size(), slots);
                    double perAdd = mode == OperationMode.AI
                            ? baseWeight : Math.min(settings.maxPositionRatio, fundedRemaining / addSlots);
                    for (int index = 0; index < addSlots; index++) {
                        ScanResult candidate = selectedEntries.get(index);
                        // Dip eligibility is checked again to mark the target as a dip buy or a
                        // regular entry; buildOrderItems lets dip buys bypass the AI score-45
                        // gate.
                        boolean dip = isMarketDipBuyable(candidate, market, labelResolver);
                        SectorScore sector = sectorMap.get(sectorOf(candidate.ticker, labelResolver));
                        targets.add(new PortfolioTarget(portfolioId, candidate.ticker, candidate.name,
                                candidate.bucket, roundWeight(perAdd), candidate.price, candidate.score,
                                dip ? "조정매수" : "신규",
                                candidate.reason + (dip
                                        ? " · 시장 동반하락 주도주 · 현금 1차 분할매수"
                                        : " · 섹터 대표 1종목") + describeSector(sector) + " · " + market.label(),
                                strategyName));
                    }
                    planTargets = rescaleTargets(targets, mode, alloc, sectorMap, labelResolver,
                            settings.maxPositionRatio, account.positions, capital);
                }
            }
        }

        // A null exclusion set becomes an empty set, so buildOrderItems can call contains on it
        // directly.
        Set<String> safeExcluded = excludedTickers == null ? new HashSet<>() : excludedTickers;
        ArrayList<OrderPlanItem> orderItems = buildOrderItems(planId, revision,
                mode, horizon, market, account, planTargets, strategyName, settings,
                capital, safeExcluded, labelResolver, adaptiveEntry, bucketResolver);
        EventDataBuilder result = new EventDataBuilder(portfolioId, strategyName,
                planTargets, orderItems, sectorScores);
        // Any ticker with a target in the final plan counts as planned, whether it is held or
        // newly added.
        Set<String> plannedBuyTickers = new HashSet<>();
        for (PortfolioTarget target : planTargets) {
            plannedBuyTickers.add(target.ticker);
        }
        // Only surviving entry candidates are reconciled here; tickers rejected at the entry check
        // are not in this list and keep their earlier reason.
        for (ScanResult candidate : entryCandidates) {
            if (plannedBuyTickers.contains(candidate.ticker)) {
                rejectionReasons.remove(candidate.ticker);
            } else {
                // A candidate can still lose after rank allocation
                // (sector/bucket/cash/quantity constraints); keep an auditable reason.
                rejectionReasons.putIfAbsent(candidate.ticker,
                        "NO_FUNDED_TARGET_AFTER_RANK_ALLOCATION_LIMITS");
            }
        }
        ((HashMap<String, String>) result.rejections).putAll(rejectionReasons);

        return result;
    }

    // ── Order plan builder ──────────────────────────────────────────────────

    public static ArrayList<OrderPlanItem> buildOrderItems(String planId, int revision,
            OperationMode mode, PositionHorizon horizon, MarketSnapshot market,
            AccountSnapshot account, List<PortfolioTarget> targets, String strategyName,
            OperationSettings settings, long capital, Set<String> excludedTickers,
            TickerNormalizer tickerNormalizer, PlannerDependencies dependencyBundle,
            LabelResolver labelResolver) {
        // If a ticker appears twice, the last position or target in list order wins in these maps.
        ArrayList<OrderPlanItem> items = new ArrayList<>();
        Map<String, Position> positionMap = new HashMap<>();
        for (Position position : account.positions) {
            positionMap.put(position.ticker, position);
        }
        Set<String> targetTickers = new HashSet<>();
        Map<String, PortfolioTarget> targetMap = new HashMap<>();
        for (PortfolioTarget target : targets) {
            targetTickers.add(target.ticker);
            targetMap.put(target.ticker, target);
        }

        Set<String> explicitSellTickers = new HashSet<>();
        // Shared budgets: cash deployable above the minimum cash reserve, plus the daily buy and
        // sell limits; each is drawn down as items are added, so earlier items limit later ones.
        long deployable = CashReservePolicy.deployableCash(account.cash,
                account.totalValue, settings.minCashRatio);
        long dailyBuyRemaining = Math.round(capital * settings.maxDailyBuyRatio);
        long dailySellRemaining = Math.round(capital * settings.maxDailySellRatio);
        // All items in one plan share this timestamp.
        long now = System.currentTimeMillis();

        for (Position position : account.positions) {
            // Positions without quantity or price get no exit orders.
            if (position.quantity <= 0 || position.currentPrice <= 0) {
                continue;
            }
            PortfolioTarget target = targetMap.get(position.ticker);
            // The bucket comes from the resolver's label first, then the POSITION horizon label,
            // then the target's normalized bucket, then a horizon default in which SHORT and LONG
            // have their own buckets and every other horizon gets the middle one.
            String actualBucket = labelResolver.pickDominantLabel(position.ticker);
            String bucket = actualBucket == null || actualBucket.isEmpty()
                    ? (mode == OperationMode.POSITION ? horizon.label
                    : !(target == null || target.bucket == null || target.bucket.trim().isEmpty())
                    ? HorizonTradingPolicy.normalizeBucket(target.bucket)
                    : horizon == PositionHorizon.SHORT ? "단기"
                    : horizon == PositionHorizon.LONG ? "장기" : "중기")
                    : actualBucket;
            // MANUAL mode takes its exit rules from settings; other modes use the preset rules of
            // the bucket.
            HorizonTradingPolicy trading = mode == OperationMode.MANUAL ? HorizonTradingPolicy.manual(settings)
                    : HorizonTradingPolicy.forBucket(bucket);
            // A missing average price falls back to purchase amount per share, floored at 1:
            // 1,000,000 over 40 shares gives 25,000.
            long averagePrice = position.averagePrice > 0 ? position.averagePrice
                    : Math.max(1L, position.purchaseAmount / Math.max(1L, position.quantity));
            // All four trigger prices derive from the same average price; the stop-loss item
            // covers the full quantity, and the three take-profit items use their stage
            // quantities.
            long stopPrice = ExitExecutionPolicy.triggerPrice(averagePrice, trading, "손절", 0, 0);
            long tp1Price = ExitExecutionPolicy.triggerPrice(averagePrice, trading, "익절1", 0, 0);
            long tp2Price = ExitExecutionPolicy.triggerPrice(averagePrice, trading, "익절2", 0, 0),
                    tp3Price = ExitExecutionPolicy.triggerPrice(averagePrice, trading, "익절3", 0, 0);
            long tp1Qty = ExitExecutionPolicy.targetQuantity(position.quantity, 1, trading);
            long tp2Qty = ExitExecutionPolicy.targetQuantity(position.quantity, 2, trading);
            long tp3Qty = ExitExecutionPolicy.targetQuantity(position.quantity, 3, trading);
            // When the rules require confirmation for a normal stop, the note shows both the
            // confirmation line and the hard automatic stop rate.
            items.add(exitOrderItem(planId, revision, position, stopPrice, position.quantity,
                    "손실방어 기준", "손절", trading.confirmationRequiredForNormalStop
                            ? trading.bucket + " 보유근거 확인선 -"
                            + trading.stopLossRate + "% · 자동 비상손절 -"
                            + trading.hardStopLossRate + "%"
                            : trading.bucket + " 손실방어 -" + trading.stopLossRate + "%",
                    trading.bucket, strategyName, now));
            items.add(exitOrderItem(planId, revision, position, tp1Price, tp1Qty,
                    "1차익절", "익절1", trading.bucket + " 1차 익절률 +"
                            + trading.takeProfit1 + "%", trading.bucket, strategyName, now));
            items.add(exitOrderItem(planId, revision, position, tp2Price, tp2Qty,
                    "2차익절", "익절2", trading.bucket + " 2차 익절률 +"
                            + trading.takeProfit2 + "%", trading.bucket, strategyName, now));
            items.add(exitOrderItem(planId, revision, position, tp3Price, tp3Qty,
                    "3차익절", "익절3", trading.bucket + " 3차 익절률 +"
                            + trading.takeProfit3 + "%", trading.bucket, strategyName, now));
        }
        // Cash restoration, position-limit sells and buys happen only outside MANUAL mode and with
        // market data; otherwise the plan holds exit items only.
        if (mode != OperationMode.MANUAL && market != null) {
            // The shortfall to restore is capped by the daily sell budget.
            long cashShortfall = Math.min(dailySellRemaining,
                    CashReservePolicy.shortfall(account.cash, account.totalValue, settings.minCashRatio));
            if (cashShortfall > 0) {
                ArrayList<Position> cashSellCandidates = new ArrayList<>(account.positions);
                // Positions are ordered by SetMembershipKey over the target tickers, then by the
                // NumericExtractor(8) value in descending order.
                cashSellCandidates.sort(Comparator.comparing(new SetMembershipKey(3, targetTickers))
                        .thenComparing(Comparator.comparingDouble(new NumericExtractor(8)).reversed()));
                for (Position position : cashSellCandidates) {
                    if (cashShortfall <= 0) {
                        break;
                    }
                    // Excluded tickers and positions with a rotation block reason are never sold
                    // to restore cash.
                    if (position.quantity <= 0 || position.currentPrice <= 0
                            || excludedTickers.contains(position.ticker)
                            || !PortfolioSafetyPolicy.rotationBlockReason(position, false, false).isEmpty()) {
                        continue;
                    }
                    // The shortfall is rounded up to whole shares, then capped by the holding and
                    // the remaining sell budget: a 250,000 shortfall at 60,000 per share gives
                    // (250,000 + 59,999) / 60,000 = 5 shares, worth 300,000, which clears the
                    // shortfall.
                    long sellQuantity = Math.min(position.quantity,
                            (cashShortfall + position.currentPrice - 1L) / position.currentPrice);
                    sellQuantity = Math.min(sellQuantity, dailySellRemaining / position.currentPrice);
                    if (sellQuantity <= 0) {
                        continue;
                    }
                    long amount = position.currentPrice * sellQuantity;
                    String bucket = resolveBucket(position.ticker, null, horizon, labelResolver);
                    PortfolioTarget target = new PortfolioTarget("", position.ticker, position.name,
                            bucket, 0.0, position.currentPrice, 0.0, "현금비중 복원",
                            "설정한 최소 현금비중 " + Math.round(settings.minCashRatio * 100.0)
                                    + "% 복원", strategyName);
                    String referenceId = TextFormatter.concat("최소현금복원|", bucket);
                    items.add(newOrderItem(planId, revision, target, "매도",
                            "현금비중 복원", "리밸런싱",
                            referenceId, sellQuantity, target.referencePrice,
                            amount, "대기", "최소 현금비중 부족 " + cashShortfall
                                    + "원 · 이익 보유분부터 복원", strategyName, "CASH_RESERVE_RESTORE", now));
                    // Tickers sold here are skipped by the position-limit pass below.
                    explicitSellTickers.add(position.ticker);
                    cashShortfall = Math.max(0L, cashShortfall - amount);
                    dailySellRemaining = Math.max(0L, dailySellRemaining - amount);
                }
            }
            // Position-limit sells run only while the held tickers do not exceed the AI position
            // count; in that case buildPortfolioPlan leaves unselected holdings out of the
            // targets, and each one reaching this loop gets a sell item.
            if (mode == OperationMode.AI && PortfolioPositionLimitPolicy.heldTickerCount(account.positions)
                    <= AdaptivePortfolioPolicy.positionCount(capital, market, settings)) {
                int maxPositions = AdaptivePortfolioPolicy.positionCount(capital, market, settings);
                for (Position position : account.positions) {
                    if (targetTickers.contains(position.ticker) || explicitSellTickers.contains(position.ticker)
                            || position.quantity <= 0
                            || position.currentPrice <= 0 || excludedTickers.contains(position.ticker)) {
                        continue;
                    }
                    // A protected holding still gets an item, but it carries the conditional-wait
                    // status and its block reason and does not consume the daily sell budget.
                    String protectionReason = PortfolioSafetyPolicy.rotationBlockReason(position, false, false);
                    // The quantity can be zero once the sell budget is used up; the item is then
                    // kept with the on-hold status, and the ticker is not marked as sold.
                    long quantity = Math.min(position.quantity, dailySellRemaining / position.currentPrice);
                    long amount = position.currentPrice * quantity;
                    dailySellRemaining = protectionReason.isEmpty() ? dailySellRemaining - amount : dailySellRemaining;
                    String bucket = resolveBucket(position.ticker, null, horizon, labelResolver);
                    PortfolioTarget target = new PortfolioTarget("", position.ticker, position.name,
                            bucket, 0.0, position.currentPrice, 0.0, "종목수정리",
                            new StringBuilder("AI 분산 목표 제외 · 자산 기준 ").append(maxPositions).append("종목").toString(),
                            strategyName);
                    String referenceId = "AI 자산 기준 " + maxPositions + "종목|" + bucket;
                    items.add(newOrderItem(planId, revision, target, "매도", "종목수정리",
                            "리밸런싱", referenceId, quantity, target.referencePrice, amount,
                            !protectionReason.isEmpty() ? "조건대기"
                            : quantity > 0 ? "대기" : "보류",
                            !protectionReason.isEmpty() ? protectionReason
                            : quantity > 0 ? "AI 목표 제외 종목 교체 · 실제 체결 후 여유 종목수 재평가"
                            : "일일 매도한도 부족 · 다음 운용 시 재평가", strategyName, "AI_POSITION_LIMIT", now));
                    if (quantity > 0) {
                        explicitSellTickers.add(position.ticker);
                    }
                }
            }
            ArrayList<PortfolioTarget> incrementalBuys = new ArrayList<>();
            // Watched and overheated targets are skipped; in AI mode, targets scoring under 45 are
            // skipped too unless they are dip buys.
            for (PortfolioTarget target : targets) {
                if ("과열유지".equals(target.action) || "보유감시".equals(target.action)
                        || mode == OperationMode.AI && target.score < 45.0
                        && !"조정매수".equals(target.action)) {
                    continue;
                }
                Position current = positionMap.get(target.ticker);
                long currentValue = current == null ? 0L : current.marketValue;
                long desiredValue = Math.round(capital * target.targetWeight);
                // A buy is planned only when the gap is at least a quarter of the desired value:
                // desired 1,000,000 with 800,000 held leaves 200,000, which is under 250,000, so
                // no buy.
                if (desiredValue - currentValue < Math.max(1L, desiredValue / 4L) || target.referencePrice <= 0L) {
                    continue;
                }
                incrementalBuys.add(target);
            }
            // The order set by PortfolioTargetComparator(5) decides which targets are funded first
            // from the shared budgets.
            incrementalBuys.sort(new PortfolioTargetComparator(5));
            // Tracks planned spend per ticker and passes it to buyCapacity, so a ticker's risk cap
            // counts orders already planned in this call.
            HashMap<String, Long> perTickerUse = new HashMap<>();
            for (int index = 0; index < incrementalBuys.size(); index++) {
                PortfolioTarget target = incrementalBuys.get(index);
                Position current = positionMap.get(target.ticker);
                long currentValue = current == null ? 0L : current.marketValue;
                long needed = Math.round(target.targetWeight * capital)
                        - currentValue;
                if (needed <= 0L || target.referencePrice <= 0L) {
                    continue;
                }
                // Without dependencies, both stage prices fall back to the target's reference
                // price.
                long apiBuyPrice = dependencyBundle == null ? target.referencePrice
                        : ((TradingService) dependencyBundle.tradingService).stagePrice(
                                (EntryPriceState) dependencyBundle.entryPriceState, target.ticker, 1, target.referencePrice);
                long followPrice = dependencyBundle == null ? target.referencePrice
                        : ((TradingService) dependencyBundle.tradingService).stagePrice(
                                (EntryPriceState) dependencyBundle.entryPriceState, target.ticker, 2, target.referencePrice);
                if (apiBuyPrice <= 0L) {
                    continue;
                }
                // The entry block check is repeated at the stage-1 buy price; a blocked target
                // gets no buy items.
                if (dependencyBundle != null
                        && !PerformanceTradingPolicy.entryPlanBlock(
                        ((TradingService) dependencyBundle.tradingService).dataSource.technicalSnapshot(target.ticker),
                        apiBuyPrice).isEmpty()) {
                    continue;
                }
                // The second order is always allowed without dependencies; otherwise its stage-2
                // price must be positive, strictly below the first price and free of entry blocks.
                boolean followAllowed = dependencyBundle == null
                        || (followPrice > 0L && followPrice < apiBuyPrice
                        && PerformanceTradingPolicy.entryPlanBlock(
                        ((TradingService) dependencyBundle.tradingService).dataSource.technicalSnapshot(target.ticker),
                        followPrice).isEmpty());
                // All quantities are in whole shares: a need of 950,000 at 30,000 gives 31, and a
                // budget of 600,000 gives 20.
                long desiredQuantity = needed / apiBuyPrice;
                long availableQuantity = Math.min(deployable, dailyBuyRemaining) / apiBuyPrice;
                long riskCapacity = mode == OperationMode.AI
                        ? PortfolioSafetyPolicy.buyCapacity(target.ticker, account.positions,
                        perTickerUse, account.totalValue, settings.maxPositionRatio,
                        new SetMembershipKey(4, tickerNormalizer)) / apiBuyPrice
                        : Long.MAX_VALUE;
                // The smallest of need, budget and risk capacity wins, so the example above buys
                // 20 shares.
                long quantity = Math.min(desiredQuantity, Math.min(availableQuantity, riskCapacity));
                // AutoOrderQuantityPolicy decides whether this quantity may be auto-bought at all.
                if (!AutoOrderQuantityPolicy.allowedAutoBuy(quantity)) { continue; }
                boolean useTwoOrders = quantity * apiBuyPrice > 0L && AutoOrderQuantityPolicy.canSplitBuy(quantity, settings.buySplit1, settings.buySplit2);
                // The first order takes buySplit1 percent of the quantity, rounded down: 10 shares
                // at 60 gives 6, leaving 4 for the second order.
                long firstQuantity = useTwoOrders ? settings.buySplit1 * quantity / 100L : quantity;
                if (firstQuantity <= 0) {
                    continue;
                }
                long secondQuantity = useTwoOrders ? Math.max(0L, quantity - firstQuantity) : 0L;
                // The reduced-quantity label wins over new or additional buy whenever any cap cut
                // the desired quantity.
                String orderType = quantity < desiredQuantity ? "수량축소" : current == null ? "신규매수" : "추가매수";
                String firstReason = target.reason + (quantity < desiredQuantity ? " · 현금·당일한도·종목비중 기준 총수량 조정" : "");
                long firstAmount = firstQuantity * apiBuyPrice;
                // The budgets are charged with the first order's amount before the next target is
                // sized.
                deployable -= firstAmount;
                dailyBuyRemaining -= firstAmount;
                perTickerUse.merge(target.ticker, firstAmount, new NumberSummer(0));
                items.add(newOrderItem(planId, revision, target, "매수", orderType, "1차", "주문계획",
                        firstQuantity, apiBuyPrice, firstAmount, "대기", firstReason + (useTwoOrders ? " · 분할 " + settings.buySplit1 + "%" : " · 계좌규모 기준 단일 주문"),
                        strategyName, "AI_BUY_STAGE", now));
                if (useTwoOrders && secondQuantity > 0L && followAllowed) {
                    // The second order is priced at the stage-2 price and charged against the same
                    // budgets.
                    long secondAmount = secondQuantity * followPrice;
                    deployable -= secondAmount;
                    dailyBuyRemaining -= secondAmount;
                    perTickerUse.merge(target.ticker, secondAmount, new NumberSummer(0));
                    items.add(newOrderItem(planId, revision, target, "매수",
                            current == null ? "신규매수" : "추가매수", "2차", "조건부 주문계획",
                            secondQuantity, followPrice, secondAmount, "조건대기",
                            target.reason + " · 1차 체결 후 추세·목표비중 재평가 · 분할 " + settings.buySplit2 + "%",
                            strategyName, "AI_BUY_STAGE", now));
                }
            }
        }
        return items;
    }

    // ── Candidate scoring ───────────────────────────────────────────────────

    private static double candidateScore(Position position, Map<String, ScanResult> candidateMap,
            Map<String, SectorScore> sectorMap, LabelResolver labelResolver) {
        // Example: seed score 60, a sector scoring 70 with a label that earns no bonus (12.6) and
        // a market value of 1,000,000 (12) give 84.6.
        ScanResult seed = candidateMap.get(position.ticker);
        // Holdings without a current candidate start at −200, which sorts them far below holdings
        // that are still candidates.
        double score = seed == null ? -200.0 : seed.score;
        SectorScore sector = sectorMap.get(sectorOf(position.ticker, labelResolver));
        score += sectorScore(sector);
        if (seed != null && RecommendationPolicy.isOverheated(seed.changeRate)) {
            score -= 25.0;
        }
        // Larger holdings get a small boost of 2 × log10 of the value: 1,000,000 adds 12, and
        // values under 1 add nothing.
        score += Math.log10(Math.max(1L, position.marketValue)) * 2.0;
        return score;
    }

    private static double entryScore(ScanResult candidate, MarketSnapshot market,
            LabelResolver labelResolver, Map<String, SectorScore> sectorMap) {
        // Blends scan score, change rate and a gap penalty: score 60 with change 1.5 gives 42 +
        // 52.5 = 94.5, minus 5 if the bucket contains GAP; the bucket must be non-null.
        double score = candidate.score * 0.7 + candidate.changeRate * 35.0
                - (candidate.bucket.contains("GAP") ? 5.0 : 0.0);
        score += sectorScore(sectorMap.get(sectorOf(candidate.ticker, labelResolver)));
        // In RISK_OFF, calm movers with a change between −3 and +2 and a price of at most 100,000
        // get a 20-point boost.
        if (market.regime == MarketSnapshot.Regime.RISK_OFF
                && candidate.changeRate >= -3.0 && candidate.changeRate <= 2.0
                && candidate.price <= 100_000L) {
            score += 20.0;
        }
        return score;
    }

    private static double sectorScore(SectorScore sector) {
        // Contributes up to 18 points from a 0–100 sector score, plus 8 when the label contains
        // either keyword; a missing sector adds nothing.
        return sector == null ? 0.0
                : sector.score * 0.18
                + (sector.label.contains("주도")
                || sector.label.contains("조정") ? 8.0 : 0.0);
    }

    // ── Sector rescaling ────────────────────────────────────────────────────

    public static List<PortfolioTarget> rescaleTargets(ArrayList<PortfolioTarget> targets,
            OperationMode mode, double availableWeight, HashMap<String, SectorScore> sectorMap,
            LabelResolver labelResolver, double maxPositionRatio, List<Position> positions,
            long totalAssets) {
        // AI rescaling: targets with the watched action keep their weight and the others share
        // what remains; otherwise weights come from bucket shares scaled by sector factors and
        // capped per position.
        if (mode == OperationMode.AI && !targets.isEmpty()) {
            // RetainedExposurePolicy derives the weight available to targets from the positions,
            // the targets and total assets.
            double availableTargetWeight = RetainedExposurePolicy.availableTargetWeight(
                    positions, targets, totalAssets, availableWeight);
            ArrayList<PortfolioTarget> replacements = new ArrayList<>();
            double retainedWeight = 0.0;
            for (PortfolioTarget target : targets) {
                if ("보유감시".equals(target.action)) {
                    retainedWeight += target.targetWeight;
                } else {
                    replacements.add(target);
                }
            }
            // If any target is watched, the others are rescaled recursively with the leftover
            // weight, floored at 0, and merged back in the original order; watched targets pass
            // through unchanged, and an all-watched list comes back as it was.
            if (replacements.size() != targets.size()) {
                Set<String> replacementTickers = new HashSet<>();
                for (PortfolioTarget target : replacements) {
                    replacementTickers.add(target.ticker);
                }
                ArrayList<Position> replacementPositions = new ArrayList<>();
                for (Position position : positions) {
                    if (replacementTickers.contains(position.ticker)) {
                        replacementPositions.add(position);
                    }
                }
                List<PortfolioTarget> scaledReplacements = rescaleTargets(replacements, mode,
                        Math.max(0.0, availableTargetWeight - retainedWeight), sectorMap,
                        labelResolver, maxPositionRatio, replacementPositions, totalAssets);
                Map<String, PortfolioTarget> byTicker = new HashMap<>();
                for (PortfolioTarget target : scaledReplacements) {
                    byTicker.put(target.ticker, target);
                }
                ArrayList<PortfolioTarget> merged = new ArrayList<>();
                for (PortfolioTarget target : targets) {
                    merged.add(byTicker.getOrDefault(target.ticker, target));
                }
                return merged;
            }
            // Buckets are listed in target order so the index keys returned below line up with the
            // targets.
            ArrayList<String> buckets = new ArrayList<>();
            for (PortfolioTarget target : targets) {
                buckets.add(target.bucket);
            }
            // Weights come back keyed by target index as a string, such as "0" or "1"; an index
            // missing from the map counts as 0.
            Map<String, Double> normalized = AiPortfolioPolicy.targetWeights(
                    buckets, availableTargetWeight, maxPositionRatio);

            // For each normalized bucket, the index weights and sector factors of its targets are
            // merged through NumberSummer.
            Map<String, Double> bucketShares = new HashMap<>();
            Map<String, Double> bucketScores = new HashMap<>();
            for (int index = 0; index < targets.size(); index++) {
                String bucket = HorizonTradingPolicy.normalizeBucket(targets.get(index).bucket);
                bucketShares.merge(bucket, normalized.getOrDefault(String.valueOf(index), 0.0),
                        new NumberSummer(1));
                bucketScores.merge(bucket,
                        sectorWeightFactor(sectorMap.get(sectorOf(targets.get(index).ticker, labelResolver))),
                        new NumberSummer(1));
            }
            // Each target gets its factor's portion of the bucket share, capped at
            // maxPositionRatio: a bucket share of 0.30 with factors 1.2 and 0.8 gives 0.18 and
            // 0.12, and a 0.15 cap cuts the first to 0.15.
            Map<String, Double> sectoredWeights = new HashMap<>();
            for (int index = 0; index < targets.size(); index++) {
                PortfolioTarget target = targets.get(index);
                String bucket = HorizonTradingPolicy.normalizeBucket(target.bucket);
                SectorScore sector = sectorMap.get(sectorOf(target.ticker, labelResolver));
                double factor = sectorWeightFactor(sector);
                double bucketWeight = bucketShares.getOrDefault(bucket, 0.0);
                double proposed = factor * bucketWeight
                        / Math.max(1e-4, bucketScores.getOrDefault(bucket, 1.0));
                sectoredWeights.put(String.valueOf(index), Math.min(maxPositionRatio, proposed));
            }
            // Spread any unused bucket share over targets still below the cap.
            for (String bucket : bucketShares.keySet()) {
                // At most 10 passes per bucket; in the example, the excess of 0.03 goes to the one
                // open target, raising 0.12 to 0.15 and using the full 0.30.
                for (int pass = 0; pass < 10; pass++) {
                    double used = 0.0;
                    int openSlots = 0;
                    for (int index = 0; index < targets.size(); index++) {
                        if (bucket.equals(HorizonTradingPolicy.normalizeBucket(targets.get(index).bucket))) {
                            double current = sectoredWeights.getOrDefault(String.valueOf(index), 0.0);
                            used += current;
                            if (current + 1e-6 < maxPositionRatio) {
                                openSlots++;
                            }
                        }
                    }
                    // Stops once less than 1e-6 remains or every target in the bucket sits at the
                    // cap.
                    double excess = bucketShares.get(bucket) - used;
                    if (excess <= 1e-6 || openSlots == 0) {
                        break;
                    }
                    double slice = excess / openSlots;
                    for (int index = 0; index < targets.size(); index++) {
                        if (bucket.equals(HorizonTradingPolicy.normalizeBucket(targets.get(index).bucket))) {
                            String key = String.valueOf(index);
                            double current = sectoredWeights.getOrDefault(key, 0.0);
                            if (current + 1e-6 >= maxPositionRatio) {
                                continue;
                            }
                            sectoredWeights.put(key, Math.min(maxPositionRatio, current + slice));
                        }
                    }
                }
            }
            ArrayList<PortfolioTarget> rescaled = new ArrayList<>();
            List<PortfolioTarget> result = rescaled;
            Map<String, Long> currentValues = new HashMap<>();
            for (Position position : positions) {
                if (position.quantity <= 0) {
                    continue;
                }
                // Current value is the larger of the reported market value and quantity × current
                // price.
                long grossValue = Math.max(position.marketValue,
                        position.quantity * position.currentPrice);
                currentValues.put(position.ticker, grossValue);
            }
            boolean heldAboveTarget = false;
            for (int index = 0; index < targets.size(); index++) {
                PortfolioTarget target = targets.get(index);
                // A weight can only shrink here: it is the smaller of the incoming weight and the
                // sectored weight.
                double weight = Math.min(target.targetWeight,
                        sectoredWeights.getOrDefault(String.valueOf(index), target.targetWeight));
                double currentWeight = currentValues.getOrDefault(target.ticker, 0L)
                        / (double) Math.max(1L, totalAssets);
                // A holding worth more than its target by over 0.0001 keeps its current weight
                // instead of being cut.
                boolean overTarget = currentWeight > weight + 1e-4;
                heldAboveTarget |= overTarget;
                if (overTarget) {
                    weight = currentWeight;
                }
                rescaled.add(new PortfolioTarget(target.revision, target.ticker, target.name,
                        target.bucket, roundWeight(weight), target.referencePrice, target.score,
                        // A position already above its target keeps its current weight as a watched holding.
                        overTarget ? "보유감시" : target.action, target.reason, target.engineId));
            }
            // If any target was raised to its current weight, the list is rescaled again; those
            // targets now carry the watched action, so the recursive call takes the split path and
            // spreads what is left over the rest, with the free set shrinking each time.
            if (heldAboveTarget) {
                Set<String> rescaledTickers = new HashSet<>();
                for (PortfolioTarget target : rescaled) {
                    rescaledTickers.add(target.ticker);
                }
                ArrayList<Position> protectedPositions = new ArrayList<>();
                for (Position position : positions) {
                    if (rescaledTickers.contains(position.ticker)) {
                        protectedPositions.add(position);
                    }
                }
                result = rescaleTargets(rescaled, mode, availableTargetWeight,
                        sectorMap, labelResolver, maxPositionRatio, protectedPositions, totalAssets);
            }
            return result;
        }
        if (mode == OperationMode.AI && !targets.isEmpty()) {
            double totalWeight = 0.0;
            double totalFactor = 0.0;
            for (PortfolioTarget target : targets) {
                totalWeight += target.targetWeight;
                totalFactor += sectorWeightFactor(sectorMap.get(sectorOf(target.ticker, labelResolver)));
            }
            if (!(totalWeight <= 0.0) && !(totalFactor <= 0.0)) {
                ArrayList<PortfolioTarget> weighted = new ArrayList<>();
                for (PortfolioTarget target : targets) {
                    double weight = Math.min(maxPositionRatio,
                            sectorWeightFactor(sectorMap.get(sectorOf(target.ticker, labelResolver)))
                                    * totalWeight / totalFactor);
                    weighted.add(new PortfolioTarget(target.revision, target.ticker, target.name,
                            target.bucket, roundWeight(weight), target.referencePrice, target.score,
                            target.action, target.reason, target.engineId));
                }
                return weighted;
            }
        }
        // Non-AI modes and empty lists return the incoming targets unchanged.
        return targets;
    }

    public static double roundWeight(double target) {
        // Rounds to four decimals, i.e. hundredths of a percent: 0.123456 becomes 0.1235.
        return Math.round(target * 10_000.0) / 10_000.0;
    }

    // ── Order item factory ──────────────────────────────────────────────────

    public static OrderPlanItem newOrderItem(String planId, int revision, PortfolioTarget target,
            String side, String orderType, String stage, String referenceId,
            long quantity, long price, long amount, String status, String reason,
            String strategyName, String reasonCode, long now) {
        // Each item gets a fresh random UUID as its id; the target supplies ticker, name and
        // weight, and the field after reasonCode is left empty.
        return new OrderPlanItem(UUID.randomUUID().toString(), planId, revision,
                target.ticker, target.name, side, orderType, stage, referenceId,
                target.targetWeight, quantity, price, amount, status, reason,
                strategyName, reasonCode, "", now);
    }

    public static OrderPlanItem exitOrderItem(String planId, int revision, Position position,
            long price, long quantity, String orderType, String stage, String note,
            String bucket, String strategyName, long now) {
        // Wraps the position in a zero-weight target whose reference price is the trigger price,
        // so the item's price and amount (quantity × trigger price) reflect that trigger.
        PortfolioTarget target = new PortfolioTarget("", position.ticker, position.name,
                bucket, 0.0, price, 0.0, orderType, note, strategyName);
        // The reference id joins a fixed prefix with the bucket, so all exit items in one bucket
        // share it.
        String referenceId = TextFormatter.concat("상시 매도계획|", bucket);
        return newOrderItem(planId, revision, target, "매도", orderType, stage,
                referenceId, quantity, target.referencePrice, quantity * price,
                "조건대기", note.concat(" 도달 시 실행"), strategyName, "EXIT_CONDITION", now);
    }

    // ── Holding protection plan ─────────────────────────────────────────────

    public static EventDataBuilder buildHoldingProtectionPlan(OperationMode mode, PositionHorizon horizon,
            MarketSnapshot market, AccountSnapshot account, int currentRevision,
            OperationSettings settings, long capital, LabelResolver bucketResolver, String engineId) {
        String portfolioId = "PF-" + System.currentTimeMillis();
        String planId = "PLAN-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        int revision = Math.max(1, currentRevision + 1);
        String strategyName;
        // A non-blank engine id wins; otherwise a missing market yields holding_protection, which
        // also keeps strategyName from dereferencing a null market.
        if (engineId != null && !engineId.trim().isEmpty()) {
            strategyName = engineId.trim();
        } else if (market == null) {
            strategyName = "holding_protection";
        } else {
            strategyName = strategyName(mode, horizon, market);
        }
        ArrayList<PortfolioTarget> targets = new ArrayList<>();
        long totalValue = Math.max(1L, account.totalValue);
        // Every held position becomes a hold target at its share of total value, not capital:
        // 2,000,000 out of 10,000,000 gives 0.2.
        for (Position position : account.positions) {
            if (position.quantity <= 0L) {
                continue;
            }
            // Outside AI mode every target takes the horizon's own label as its bucket.
            String bucket = mode == OperationMode.AI
                    ? resolveBucket(position.ticker, null, horizon, bucketResolver) : horizon.label;
            targets.add(new PortfolioTarget(portfolioId, position.ticker, position.name, bucket,
                    roundWeight((double) position.marketValue / totalValue), position.currentPrice, 0.0, "유지",
                    "리밸런싱 주기 전 · 기존 포지션과 손절·수익보호 조건만 감시",
                    strategyName));
        }
        // Dependencies are null, so buy prices fall back to reference prices with no entry block
        // check; in AI mode every target scores 0.0, under the 45 gate, so no buys are planned,
        // and since every held position is a target the position-limit pass sells nothing.
        ArrayList<OrderPlanItem> orderItems = buildOrderItems(planId, revision, mode, horizon, market,
                account, targets, strategyName, settings, capital, new HashSet<>(),
                new cs(22), null, bucketResolver);
        // Sector scores are empty because no scan results are involved.
        return new EventDataBuilder(portfolioId, strategyName, targets, orderItems, new ArrayList<>());
    }

    // ── Buy-block reason ────────────────────────────────────────────────────

    public static String buyBlockReason(String ticker, ArrayList<ScanResult> recommendations,
            MarketSnapshot market, TickerNormalizer tickerNormalizer) {
        // An empty string means no block; every other return is a reason to hold off buying.
        if (market == null) {
            return "추천·업종 자료 확인 필요 · 신규매수 보류";
        }
        // Sectors are scored from the given recommendation list itself, and then the first entry
        // matching the ticker is judged by the investment-grade gate.
        ArrayList<SectorScore> sectors = buildSectorScores(recommendations, market, tickerNormalizer);
        Map<String, SectorScore> sectorMap = new HashMap<>();
        for (SectorScore score : sectors) {
            sectorMap.put(score.sector, score);
        }
        for (ScanResult result : recommendations) {
            // The ticker must be non-null because equals is called on it.
            if (ticker.equals(result.ticker)) {
                SectorScore sector = sectorMap.get(sectorOf(ticker, tickerNormalizer));
                return passesInvestmentGrade(result, market, sector)
                        ? ""
                        : "약세 업종·상대강도 기준 미달 · 추가매수 없이 현금 유지";
            }
        }
        // A ticker absent from the recommendations is always blocked, even if its sector is
        // strong.
        return "최신 추천 목록에 없는 종목 · 신규매수 보류";
    }

    // ── Investment-grade gate ───────────────────────────────────────────────

    public static boolean passesInvestmentGrade(ScanResult result, MarketSnapshot market, SectorScore sector) {
        // Fails whenever market or sector is missing; otherwise it delegates with the sector score
        // and the average of the two index change rates.
        return market != null && sector != null && RecommendationPolicy.isInvestmentGrade(result,
                sector.score, (market.kospiChangeRate + market.kosdaqChangeRate) / 2.0);
    }

    // ── Market dip buy check ────────────────────────────────────────────────

    public static boolean isMarketDipBuyable(ScanResult result, MarketSnapshot market,
            LabelResolver labelResolver) {
        // Only a priced, traded candidate scoring at least 35 can qualify.
        if (result == null || market == null || result.price <= 0L || result.tradingValue <= 0L) {
            return false;
        }
        if (result.score < 35.0) {
            return false;
        }
        double marketAverage = (market.kospiChangeRate + market.kosdaqChangeRate) / 2.0;
        // The market average and the stock must both be down by at least 1, but the stock by less
        // than 15: market −1.4 with stock −3.2 passes, while a stock at −0.8 or −15 fails.
        if (marketAverage > -1.0 || result.changeRate > -1.0 || result.changeRate <= -15.0) {
            return false;
        }
        // Finally the sector name must match a theme keyword.
        return isThemeSector(sectorOf(result.ticker, labelResolver));
    }

    // ── Position/bucket helpers ─────────────────────────────────────────────

    public static boolean matchesHorizon(ScanResult result, PositionHorizon horizon) {
        // SHORT, MID and LONG require the exact bucket label; any other horizon, null included,
        // defers to RecommendationPolicy.isAlpha.
        if (horizon == PositionHorizon.SHORT) {
            return "단기".equals(result.bucket);
        }
        if (horizon == PositionHorizon.MID) {
            return "중기".equals(result.bucket);
        }
        if (horizon == PositionHorizon.LONG) {
            return "장기".equals(result.bucket);
        }
        return RecommendationPolicy.isAlpha(result);
    }

    public static boolean isWatchOnly(ScanResult result) {
        // A null result counts as watch-only, so callers treat missing scan data as not buyable.
        return result == null || "관찰".equals(result.bucket)
                || "과열관찰".equals(result.bucket);
    }

    public static boolean hasBucketCapacity(String bucket,
            HashMap<String, Integer> used, Map<String, Integer> allowed) {
        // A bucket without a quota has capacity 0 and is always full: quota 2 with 1 used has
        // room, and with 2 used it has none; the normalized name is looked up in both maps.
        String normalized = HorizonTradingPolicy.normalizeBucket(bucket);
        return used.getOrDefault(normalized, 0) < allowed.getOrDefault(normalized, 0);
    }

    public static void incrementBucketCount(String bucket, HashMap<String, Integer> counts) {
        // Counts under the normalized name so they match the lookups in hasBucketCapacity.
        String normalized = HorizonTradingPolicy.normalizeBucket(bucket);
        counts.put(normalized, counts.getOrDefault(normalized, 0) + 1);
    }

    public static void incrementCount(String key, HashMap<String, Integer> counts) {
        // Counts under the raw key; sector names are passed here unnormalized.
        counts.put(key, counts.getOrDefault(key, 0) + 1);
    }

    public static String resolveBucket(String ticker, ScanResult candidate,
            PositionHorizon horizon, LabelResolver labelResolver) {
        // The resolver's label wins, then the candidate's bucket unless it is watch-only, then the
        // horizon default; labelResolver must be non-null.
        String actual = labelResolver.pickDominantLabel(ticker);
        if (actual != null && !actual.trim().isEmpty()) {
            return HorizonTradingPolicy.normalizeBucket(actual);
        }
        if (candidate != null && !isWatchOnly(candidate)) {
            return HorizonTradingPolicy.normalizeBucket(candidate.bucket);
        }
        // SHORT and LONG have their own defaults, and every other horizon, null included, gets the
        // middle bucket.
        return horizon == PositionHorizon.SHORT ? "단기"
                : horizon == PositionHorizon.LONG ? "장기" : "중기";
    }

    // ── Sector description helper ───────────────────────────────────────────

    public static String describeSector(SectorScore sector) {
        if (sector == null) {
            return "";
        }
        // Blank names and names with the unclassified prefix are shown under the fixed fallback
        // name.
        String name = sector.sector == null || sector.sector.isEmpty()
                || sector.sector.startsWith("미분류:")
                ? "미분류" : sector.sector;
        // The score is rounded, and the share is printed as a percentage with one decimal in the
        // Korean locale: 0.1234 becomes 12.3%.
        return " · 섹터 " + name + " " + Math.round(sector.score)
                + "점 · 거래비중 " + String.format(Locale.KOREA,
                "%.1f%%", sector.share * 100.0)
                + " · " + sector.label;
    }
}
