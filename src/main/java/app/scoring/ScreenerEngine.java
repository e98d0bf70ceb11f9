/*
 * Ranks stock records into a capped, diversified pick list across the four horizons in HORIZONS,
 * and builds the technical snapshots those ranks are scored from. buildSnapshot turns a candle
 * series into indicator sub-scores on a 0–100 scale. rankCandidates first derives a driver score
 * for each sector from the records in that sector. It then scores each eligible record on all four
 * horizons, writing the scores back into its snapshot, and keeps only those passing the gates.
 * Finally it fills per-horizon quotas from one combined ordering of (candidate, horizon) rows, and
 * records counters in the stats field along the way. The static helpers compute the averages,
 * extremes, clamps, caps and boosts these scores are built from.
 */
package app.scoring;

import ads.util.AdUtils;
import com.jalrorio.mobile.model.NumericExtractor;
import com.jalrorio.mobile.model.PerformanceTradingPolicy;
import com.jalrorio.mobile.model.PriceCandle;
import com.jalrorio.mobile.model.RecommendationPolicy;
import com.jalrorio.mobile.model.ScanResult;
import com.jalrorio.mobile.model.SwitchFunction;
import app.order.recovery.OrderFilter;
import ranking.RankComparator;
import app.text.TextFormatter;
import app.ui.LongFieldExtractor;
import app.util4.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ScreenerEngine {
    /**
     * Horizon order matters: it decides which horizons get the quota remainder, the order rows are
     * built in, and the index stored in horizonOrder for the final sort.
     */
    public static final List<String> HORIZONS = Arrays.asList(new String[]{"단기", "중기", "장기", "알파 바이퍼"});
    /**
     * Replaced with a new map on each rankCandidates call, so it only ever holds the counters of
     * the latest run.
     */
    public LinkedHashMap stats;
    public final ArrayList rankCandidates(ArrayList stocks) {
        long now = System.currentTimeMillis();
        this.stats = new LinkedHashMap();
        this.stats.put("input", stocks.size());
        this.stats.put("quoteAndTechnicalReadyKOSPI", 0);
        this.stats.put("quoteAndTechnicalReadyKOSDAQ", 0);
        // An empty input returns before any sector or scoring work, leaving only the three
        // counters set above.
        if (stocks.isEmpty()) return new ArrayList();
        // Aggregate turnover, change and trend per sector
        HashMap sectors = new HashMap();
        int validRecords = 0;
        double scoreSum = 0.0;
        for (StockRecord r : (List<StockRecord>) stocks) {
            // First pass, per sector: the fields of each RiskParams act as accumulators: minScore
            // sums non-negative turnover, maxScore sums score, threshold sums a trend value,
            // minCount counts records and maxCount counts records with a positive score.
            if (r != null && !r.excluded && r.isValid() && RecommendationPolicy.hasEligibleMarketCap(r.shares)) {
                // Records whose sector is blank resolve to the placeholder label and are left out
                // of the sector aggregates, so they later fall back to the default sector score of
                // 40.
                if ("미분류".equals(sectorOf(r))) continue;
                RiskParams agg = (RiskParams) sectors.computeIfAbsent(sectorOf(r), (key -> new RiskParams()));
                agg.minScore += Math.max(0L, r.turnover);
                agg.maxScore += r.score;
                // A ready snapshot contributes the larger of its trend and alpha-trend scores;
                // otherwise the value comes from AdUtils.computeScore.
                agg.threshold += r.technical != null && r.technical.isReady() ? Math.max(r.technical.trendScore, r.technical.alphaTrendScore) : AdUtils.computeScore(r);
                ++agg.minCount;
                if (r.score > 0.0) ++agg.maxCount;
                scoreSum += r.score;
                ++validRecords;
            }
        }
        double turnoverMax = 0.0;
        for (RiskParams agg : (Collection<RiskParams>) sectors.values()) {
            turnoverMax = Math.max(turnoverMax, agg.minScore);
        }
        // The market-wide mean score is the baseline each sector's mean score is measured against.
        double avgScore = validRecords == 0 ? 0.0 : scoreSum / (double)validRecords;
        HashMap sectorDriverScore = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) sectors.entrySet()) {
            RiskParams agg = (RiskParams)entry.getValue();
            double meanScore = agg.minCount == 0 ? 0.0 : agg.maxScore / (double)agg.minCount;
            double positiveRate = agg.minCount == 0 ? 0.0 : (double)agg.maxCount / (double)agg.minCount;
            double activeRate = agg.minCount == 0 ? 0.0 : agg.threshold / (double)agg.minCount;
            // The square root compresses turnover differences: a sector with a quarter of the top
            // sector's turnover gets sqrt(0.25)*35 = 17.5 rather than 8.75.
            double turnoverRank = turnoverMax <= 0.0 ? 0.0 : Math.sqrt(agg.minScore / turnoverMax) * 35.0;
            // Maps a sector mean 5 points below the market mean to 0 and 5 above to 25; for
            // example 3 above gives (3+5)/10*25 = 20.
            double scoreRank = Math.max(0.0, Math.min(1.0, (meanScore - avgScore + 5.0) / 10.0)) * 25.0;
            // The parts add up to at most 35+25+20+20 = 100. Example: 17.5 + 20 + 20*0.6 + 0.2*60
            // = 61.5.
            sectorDriverScore.put((String)entry.getKey(), clampScore(turnoverRank + scoreRank + 20.0 * positiveRate + 0.2 * clampScore(activeRate)));
        }
        ArrayList<CandidateContext> eligible = new ArrayList<CandidateContext>();
        int freshTechnical = 0;
        for (StockRecord r : (List<StockRecord>) stocks) {
            TechnicalSnapshot snapshot;
            // Second pass. Unlike the first pass, this one does not require isValid before the
            // freshness and price-level checks.
            if (r==null ||r.excluded || !RecommendationPolicy.hasEligibleMarketCap(r.shares)) continue;
            snapshot = r.technical;
            if(!AppUtils.isFreshForDate(snapshot, now)) continue;
            LinkedHashMap map = snapshot.strategyScores;
            if (!snapshot.hasValidPriceLevels())continue;
            // freshTechnical is counted before the isValid check, so it can exceed the number of
            // scored candidates.
            ++freshTechnical;
            if (!r.isValid())continue;
            String sec = sectorOf(r);
            // Sectors with no aggregate, including the placeholder, default to a neutral 40.
            double sectorScore = ((Double)sectorDriverScore.getOrDefault(sec, 40.0)).doubleValue();
            double liquidityStability = clampScore(AdUtils.rankScore(r.marketRank, 30) * 100.0 * 0.45 + snapshot.volatilityStabilityScore * 0.55);
            // technicalAntiChasePenalty is zero or negative after buildSnapshot, so a chasing
            // setup pulls entry quality below 100 on top of the policy penalty for the record's
            // score.
            double entryQuality = clampScore(snapshot.technicalAntiChasePenalty + 100.0 - RecommendationPolicy.upsideChasePenalty(r.score) * 1.5);
            CandidateContext candidate = new CandidateContext(r, sectorScore, entryQuality);
            double scoreA = scoreShortTerm(snapshot, entryQuality);
            Map map2 = candidate.scoresByStrategy;
            map2.put("단기", scoreA);
            candidate.scoresByStrategy.put("중기", scoreMidTerm(sectorScore, liquidityStability, entryQuality, snapshot));
            // Long-term score: a 0.70 total of weights, which weightedAverage renormalises, then
            // the trend boost and the entry-quality cap.
            candidate.scoresByStrategy.put("장기", capScore(boostScore(weightedAverage(snapshot.longTrendScore, .24, liquidityStability, .2, sectorScore, .14, snapshot.volatilityStabilityScore, .12), sectorScore, liquidityStability, snapshot), entryQuality, snapshot));
            candidate.scoresByStrategy.put("알파 바이퍼", scoreJalroRio(sectorScore, liquidityStability, entryQuality, snapshot));
            // The snapshot's strategyScores map is overwritten in place, so it always holds this
            // run's four scores, stamped with the same time as scoredAt.
            map.clear();
            map.putAll(candidate.scoresByStrategy);
            snapshot.scoredAt = now;
            eligible.add(candidate);
            String mk = r.market;
            if ("KOSPI".equals(mk) || "KOSDAQ".equals(mk)) {
                String mkKey = TextFormatter.formatKey("quoteAndTechnicalReady", mk);
                // The counter must already exist; only the two market keys seeded at the start are
                // incremented here.
                this.stats.put(mkKey, (Integer)this.stats.get(mkKey) + 1);
            }
        }
        this.stats.put("freshTechnical", freshTechnical);
        this.stats.put("quoteAndTechnicalReady", eligible.size());
        // This evaluates to 40, the total number of picks across all horizons.
        int top = Math.min(40, Math.max(1, 40));
        LinkedHashMap candidatesByHorizon = new LinkedHashMap();
        for (String horizon : (List<String>) HORIZONS) {
            candidatesByHorizon.put(horizon, new ArrayList());
        }
        for (CandidateContext candidate : eligible) {
            // Candidate-level gates apply to every horizon at once: a non-finite score, a score of
            // -12 or less, an entry chase or overheating per the policy, or a riskWeight below 35
            // excludes the record entirely.
            if (candidate == null || candidate.stock == null || !Double.isFinite(candidate.stock.score) || candidate.stock.score <= -12.0 || RecommendationPolicy.isEntryChase(candidate.stock.score) || RecommendationPolicy.isOverheated(candidate.stock.score) || candidate.riskWeight < 35.0) continue;
            for (String horizon : (List<String>) HORIZONS) {
                // The last horizon needs 50 to qualify; the other three need 45.
                double threshold = "알파 바이퍼".equals(horizon) ? 50.0 : 45.0;
                // Any non-empty result from entryBlock blocks that horizon for this candidate; the
                // current price is passed as both price arguments.
                if (((Double)candidate.scoresByStrategy.getOrDefault(horizon, 0.0)).doubleValue() < threshold || !PerformanceTradingPolicy.entryBlock(candidate.stock.technical, horizon, candidate.stock.price, candidate.stock.price, now, false).isEmpty()) continue;
                ((List)candidatesByHorizon.get(horizon)).add(candidate);
            }
        }

        for (String horizon : (List<String>) HORIZONS) {
            // The eligible count is taken before sorting; each bucket is then sorted in place with
            // the comparator chain built here.
            this.stats.put(horizon + "_eligible", ((List)candidatesByHorizon.get(horizon)).size());
            ((List)candidatesByHorizon.get(horizon)).sort(Comparator.comparingDouble(new StrategyScoreExtractor(horizon)).reversed().thenComparing(Comparator.comparingLong(new LongFieldExtractor(10)).reversed()).thenComparing(new KeyExtractor(0)));
        }
        // Split the total quota evenly across horizons, the first ones take the remainder
        LinkedHashMap quotaByHorizon = new LinkedHashMap();
        int totalQuota = Math.max(1, top);
        // With 40 and four horizons each horizon gets 10; a total of 42 would give 11, 11, 10, 10.
        int base = totalQuota / HORIZONS.size();
        int remainder = totalQuota % HORIZONS.size();
        for (int i = 0; i < HORIZONS.size(); i++)
            quotaByHorizon.put(HORIZONS.get(i), base + (i < remainder ? 1 : 0));

        HashSet usedTickers = new HashSet();
        ArrayList selected = new ArrayList();
        LinkedHashMap strategyCounts = new LinkedHashMap();
        LinkedHashMap sectorCounts = new LinkedHashMap();

        for (String horizon : (List<String>) HORIZONS) {
            strategyCounts.put(horizon, 0);
            sectorCounts.put(horizon, new HashMap<String,Integer>());
        }

        ArrayList rankedRows = new ArrayList();

        for (String horizon : (List<String>) HORIZONS) {
            List<CandidateContext> buckets = (List)candidatesByHorizon.get(horizon);
            for (int i = 0; i < buckets.size(); i++) {
                CandidateContext context = (CandidateContext)buckets.get(i);
                // Tied scores share the rank of the first tied entry
                int firstTied = i;
                // Walks back while the previous entry has exactly the same horizon score, so
                // adjacent ties share the earliest index among them.
                while (firstTied > 0 && Double.compare(((Double)((CandidateContext)buckets.get(firstTied - 1)).scoresByStrategy.get(horizon)).doubleValue(), ((Double)context.scoresByStrategy.get(horizon)).doubleValue()) == 0) {
                    --firstTied;
                }
                // The top index maps to 100 and the last to 0. Example: in a bucket of 5 with
                // firstTied 1, the percentile is 100*(5-1-1)/4 = 75. A single-entry bucket gets
                // 100.
                double percentile = buckets.size() <= 1 ? 100.0 : 100.0 * (double)(buckets.size() - 1 - firstTied) / (double)(buckets.size() - 1);
                double score = ((Double)context.scoresByStrategy.getOrDefault(horizon, 0.0)).doubleValue();
                rankedRows.add(new CandidateStrategyScore(context, horizon, score, percentile));
            }
        }

        // The selection loop takes rows in this order, so this ordering decides which horizon
        // claims a ticker first when it qualifies for several.
        rankedRows.sort(Comparator.comparingDouble(new NumericExtractor(10))
                .reversed().thenComparing(Comparator.comparingLong(new LongFieldExtractor(11)).reversed())
                .thenComparing(new SwitchFunction(25))
                .thenComparingInt(new RankComparator(2)));

        for (CandidateStrategyScore scored : (List<CandidateStrategyScore>) rankedRows) {
            String horizon = scored.strategy;
            CandidateContext context = scored.candidate;
            int quota = (Integer)quotaByHorizon.getOrDefault(horizon, 0);
            // Once a horizon's quota is filled, its remaining rows are skipped, but later rows for
            // other horizons still get through.
            if (!(((Integer)strategyCounts.getOrDefault(horizon, 0)) < quota)) continue;
            StockRecord stock = context.stock;
            // Each ticker is picked at most once across all horizons.
            if (usedTickers.contains(stock.ticker)) continue;
            String sector = sectorOf(stock);
            Map<String,Integer> horizonSectorCounts = (Map)sectorCounts.get(horizon);
            // At most two picks per sector within a horizon; the placeholder sector is not capped.
            if (!"미분류".equals(sector) && ((Integer)horizonSectorCounts.getOrDefault(sector, 0)) >= 2) continue;
            String horizonLabel = scored.strategy;
            double scoreA = scored.score;

            String reason;
            TechnicalSnapshot technical = stock.technical;
            if (technical != null && technical.isReady())
                reason = String.format(Locale.KOREA, "%s · %s · 추세 %.0f · 돌파 %.0f · %s · 자료 %d일", horizonLabel, PerformanceTradingPolicy.entryMethod(technical, stock.price), technical.trendScore, technical.breakoutScore, "미분류".equals(sectorOf(stock)) ? "업종 미확인" : String.format(Locale.KOREA, "섹터 %.0f", context.scoreWeight), technical.candleCount);
            else
                reason = "실시간 순위 · 기술데이터 대기";

            // The name falls back to the ticker when null or empty. The score is rounded to one
            // decimal: 67.86 becomes round(678.6)/10 = 67.9.
            selected.add(new ScanResult(stock.ticker, stock.name == null || stock.name.isEmpty() ? stock.ticker : stock.name, stock.price, stock.score, stock.volume, stock.turnover, stock.shares, stock.highPrice, stock.lowPrice, Math.round(scoreA * 10.0) / 10.0, horizonLabel, reason, sectorOf(stock), stock.market));
            usedTickers.add(stock.ticker);
            strategyCounts.put(horizon, (Integer)strategyCounts.getOrDefault(horizon, 0) + 1);
            horizonSectorCounts.put(sector, (Integer)horizonSectorCounts.getOrDefault(sector, 0) + 1);
        }
        // Both counts are taken over all ranked rows, not only the selected ones.
        this.stats.put("entryEligibleUnique", (int)rankedRows.stream().map(new SwitchFunction(26)).distinct().count());
        this.stats.put("unknownSectorEligibleUnique", (int)rankedRows.stream().filter(new OrderFilter(14)).map(new SwitchFunction(27)).distinct().count());
        this.stats.put("selected", selected.size());
        for (String horizon : (List<String>) HORIZONS)
            this.stats.put(horizon + "_selected", (Integer)strategyCounts.get(horizon));

        HashMap horizonOrder = new HashMap();

        // horizonOrder maps each label to its index in HORIZONS and is handed to the first
        // comparator of the final sort.
        for (int i = 0; i < HORIZONS.size(); ++i)
            horizonOrder.put(HORIZONS.get(i), i);

        selected.sort(Comparator.comparingInt(new PriorityRanker(1, horizonOrder)).thenComparing(Comparator.comparingDouble(new NumericExtractor(9)).reversed()).thenComparing(Comparator.comparingLong(new LongFieldExtractor(9)).reversed()).thenComparing(new KeyExtractor(1)));
        return selected;
    }
    /**
     * Builds a technical snapshot from daily candles. Candles with a non-positive close, high or
     * low, or a negative volume, are dropped first, and all counts and windows use the kept list.
     * Fewer than 25 kept candles returns early with only the count, the last date and a status
     * set. Otherwise it fills moving-average, range, ATR, RSI, volume and rise measures, and
     * derives the 0–100 sub-scores from them. The status is OK unless the 14-candle ATR is zero or
     * not finite.
     */
    public static TechnicalSnapshot buildSnapshot(List<PriceCandle> input) {
        int n;
        ArrayList<PriceCandle> c = new ArrayList<PriceCandle>();
        if (input != null) {
            for (PriceCandle k : input) {
                if (k == null || k.close <= 0 || k.high <= 0 || k.low <= 0 || k.volume < 0)
                    continue;
                c.add(k);
            }
        }
        TechnicalSnapshot ta = new TechnicalSnapshot();
        ta.updatedAt = System.currentTimeMillis();
        ta.candleCount = c.size();
        if (!c.isEmpty()) {
            ta.lastCandleDate = ((PriceCandle)c.get(c.size() - 1)).date;
        }
        if (c.size() < 25) {
            ta.status = c.isEmpty() ? "PRICE_MISSING" : "PRICE_SHORT";
            return ta;
        }
        n = c.size();
        double lastClose = ((PriceCandle)c.get((int)(n - 1))).close;
        double ma5 = ScreenerEngine.recentAverageClose(5, c);
        double ma20 = ScreenerEngine.recentAverageClose(20, c);
        double ma50 = ScreenerEngine.recentAverageClose((int)Math.min((int)50, (int)n), c);
        double ma60 = ScreenerEngine.recentAverageClose((int)Math.min((int)60, (int)n), c);
        // Previous 50-candle average over the window ending 20 candles back; with fewer than 70
        // candles it equals ma50, so slope50 becomes 0.
        double prevMA50 = n >= 70 ? ScreenerEngine.averageClose(c, c.size() - 70, c.size() - 20) : ma50;
        // Long averages are 0 when the history is too short, which turns their deviation into 0
        // and drops the 240 term from the long-score blend.
        double ma120 = n >= 120 ? ScreenerEngine.recentAverageClose(120, c) : 0.0;
        double prevMA120 = n >= 150 ? ScreenerEngine.averageClose(c, c.size() - 150, c.size() - 30) : ma120;
        double ma240 = n >= 240 ? ScreenerEngine.recentAverageClose(240, c) : 0.0;
        double prevMA240 = n >= 300 ? ScreenerEngine.averageClose(c, c.size() - 300, c.size() - 60) : ma240;
        double volume5 = ScreenerEngine.averageVolume(c, Math.max(0, c.size() - 5), c.size());
        double volume20 = ScreenerEngine.averageVolume(c, Math.max(0, c.size() - 20), c.size());
        double prevVolume20 = n >= 40 ? ScreenerEngine.averageVolume(c, c.size() - 40, c.size() - 20) : volume20;
        double volumeLast = ((PriceCandle)c.get((int)(n - 1))).volume;
        double recentHigh20 = ScreenerEngine.maxHigh(c, Math.max(0, c.size() - 20), c.size());
        double recentLow20 = ScreenerEngine.minLow(c, Math.max(0, c.size() - 20), c.size());
        ta.movingAverage20 = ma20;
        ta.lastClose = lastClose;
        ta.recentHigh20 = recentHigh20;
        ta.recentLow20 = recentLow20;
        double bbWidth20 = 0.0;
        int bbStart = Math.max(0, c.size() - 20);
        int bbCount = c.size() - bbStart;
        if (bbCount > 1) {
            double mean = ScreenerEngine.averageClose(c, bbStart, c.size());
            double sq = 0.0;
            for (int i = bbStart; i < c.size(); ++i) {
                double close = ((PriceCandle)c.get(i)).close;
                sq += (close - mean) * (close - mean);
            }
            // Sample standard deviation (divides by count-1). Band width is four deviations as a
            // percent of ma20: stdev 2 on ma20 100 gives 8, so bbWidthScore = 100-32 = 68.
            double stdev = Math.sqrt(sq / (double)(bbCount - 1));
            bbWidth20 = ma20 == 0.0 ? 0.0 : 4.0 * stdev / ma20 * 100.0;
        }
        double range20 = lastClose == 0.0 ? 0.0 : (recentHigh20 - recentLow20) / lastClose * 100.0;
        // range40 is the high-low span of the 20 candles before the latest 20, used as the
        // baseline for volatility contraction.
        double range40 = n >= 40 && lastClose > 0.0 ? (ScreenerEngine.maxHigh(c, c.size() - 40, c.size() - 20) - ScreenerEngine.minLow(c, c.size() - 40, c.size() - 20)) / lastClose * 100.0 : 0.0;
        // Average true range over the last 14 candles
        double trSum = 0.0;
        int trCount = 0;
        for (int i = Math.max(0, c.size() - 14); i < c.size(); ++i) {
            PriceCandle k;
            double prevClose;
            k = (PriceCandle)c.get(i);
            // The true range of the first candle in the series has no previous close, so its own
            // close stands in.
            prevClose = i > 0 ? (double)((PriceCandle)c.get(i - 1)).close : (double)k.close;
            double tr = Math.max((double)(k.high - k.low), Math.max(Math.abs((double)k.high - prevClose), Math.abs((double)k.low - prevClose)));
            trSum += tr;
            ++trCount;
        }
        double atr14 = trCount == 0 ? 0.0 : trSum / (double)trCount;
        double atrPct = lastClose == 0.0 ? 0.0 : atr14 / lastClose * 100.0;
        ta.atrValue = atr14;
        ta.atrPercent = atrPct;
        double rsi14 = 50.0;
        if (c.size() > 14) {
            double gainSum = 0.0;
            double lossSum = 0.0;
            // Simple 14-delta averages. Unchanged closes add to neither sum. Example: gains 14 and
            // losses 7 give RS 2, so the RSI is 100-100/3 = 66.7. All gains give 100; no movement
            // at all gives 50.
            for (int i = c.size() - 14; i < c.size(); ++i) {
                double delta = ((PriceCandle)c.get(i)).close - ((PriceCandle)c.get(i - 1)).close;
                if (delta > 0.0) {
                    gainSum += delta;
                    continue;
                }
                lossSum -= delta;
            }
            double avgGain = gainSum / 14.0;
            double avgLoss = lossSum / 14.0;
            rsi14 = avgLoss <= 0.0 ? (avgGain > 0.0 ? 100.0 : 50.0) : 100.0 - 100.0 / (1.0 + avgGain / avgLoss);
        }
        ta.rsi = rsi14;
        ta.rise5d = ScreenerEngine.recentRise(5, c);
        ta.rise20d = ScreenerEngine.recentRise(20, c);
        ta.rise60d = ScreenerEngine.recentRise(60, c);
        ta.rise120d = ScreenerEngine.recentRise(120, c);
        ta.rise240d = ScreenerEngine.recentRise(240, c);
        ta.volumeSpikeRatio = volume20 == 0.0 ? 0.0 : volumeLast / volume20;
        // Rewards a quieter recent volume: a 5-candle average at 0.75 of the prior 20-candle
        // average gives (1.25-0.75)*100 = 50.
        double volumeContract = ScreenerEngine.clampScore((1.25 - (prevVolume20 == 0.0 ? 1.0 : volume5 / prevVolume20)) * 100.0);
        if (ta.volumeSpikeRatio >= 1.8) {
            // A spike of 1.8x or more adds up to 25; for example a ratio of 2.5 adds 7.
            volumeContract = ScreenerEngine.clampScore(volumeContract + Math.min(25.0, (ta.volumeSpikeRatio - 1.8) * 10.0));
        }
        // Example: a 20-candle range of 6% against a prior 12% gives 50. Without a prior range
        // (fewer than 40 candles) the score falls back to (45-range20)*2.
        ta.volatilityContractScore = ScreenerEngine.clampScore(range40 > 0.0 ? (1.0 - range20 / range40) * 100.0 : Math.max(0.0, 45.0 - range20) * 2.0);
        ta.bbWidthScore = ScreenerEngine.clampScore(100.0 - bbWidth20 * 4.0);
        ta.recentRangeScore = ScreenerEngine.clampScore(100.0 - range20 * 3.0);
        double breakout = recentHigh20 == 0.0 ? 0.0 : (lastClose / recentHigh20 - 1.0) * 100.0;
        // Breakouts above the 20-candle high are rewarded faster than shortfalls are penalised: 3%
        // below the high gives 90-24 = 66.
        ta.breakoutScore = ScreenerEngine.clampScore(90.0 + breakout * (breakout >= 0.0 ? 15.0 : 8.0));
        // Example: ma20 2% above ma60 and ma5 1% above ma20 give 8 + 6 + 50 = 64.
        double trendScore = ma20 > 0.0 && ma60 > 0.0 ? (ma20 / ma60 - 1.0) * 400.0 + ((ma5 / ma20 - 1.0) * 600.0 + 50.0) : 50.0;
        ta.trendScore = ScreenerEngine.clampScore(trendScore);
        double deviation50 = ma50 == 0.0 ? 0.0 : (lastClose / ma50 - 1.0) * 100.0;
        double slope50 = prevMA50 == 0.0 ? 0.0 : (ma50 / prevMA50 - 1.0) * 100.0;
        double deviation120 = ma120 == 0.0 ? 0.0 : (lastClose / ma120 - 1.0) * 100.0;
        double slope120 = prevMA120 == 0.0 ? 0.0 : (ma120 / prevMA120 - 1.0) * 100.0;
        double deviation240 = ma240 == 0.0 ? 0.0 : (lastClose / ma240 - 1.0) * 100.0;
        double slope240 = prevMA240 == 0.0 ? 0.0 : (ma240 / prevMA240 - 1.0) * 100.0;
        // Uses the 120-candle rise when at least 121 candles exist, else the 60-candle rise from
        // 61; below that the term is absent.
        Double rise120Score = c.size() >= 121 ? Double.valueOf(ScreenerEngine.clampScore(50.0 + ta.rise120d * 0.55)) : (c.size() >= 61 ? Double.valueOf(ScreenerEngine.clampScore(50.0 + ta.rise60d * 0.55)) : null);
        Double[] longScores = new Double[]{ma120 > 0.0 ? ScreenerEngine.clampScore(50.0 + deviation120 * 1.6 + slope120 * 8.0) : ScreenerEngine.clampScore(50.0 + deviation50 * 1.6 + slope50 * 8.0), ma240 > 0.0 ? Double.valueOf(ScreenerEngine.clampScore(50.0 + deviation240 * 1.2 + slope240 * 10.0)) : null, rise120Score, c.size() >= 241 ? Double.valueOf(ScreenerEngine.clampScore(50.0 + ta.rise240d * 0.35)) : null};
        double[] longWeights = new double[]{0.38, 0.34, 0.16, 0.12};
        double longWeightSum = 0.0;
        double longScore = 0.0;
        // Missing horizons are skipped and the remaining weights renormalised
        for (int i = 0; i < longScores.length; ++i) {
            if (longScores[i] == null) continue;
            double value = ScreenerEngine.clampScore(longScores[i]);
            double weight = longWeights[i];
            longWeightSum += weight;
            longScore += value * weight;
        }
        ta.longTrendScore = longWeightSum <= 0.0 ? 0.0 : ScreenerEngine.clampScore(longScore / longWeightSum);
        double alphaTrend = 45.0 + deviation50 * 2.2 + slope50 * 7.0 + (ma20 > 0.0 && ma50 > 0.0 ? (ma20 / ma50 - 1.0) * 350.0 : 0.0);
        ta.alphaTrendScore = ScreenerEngine.clampScore(alphaTrend);
        if (deviation50 > 18.0) {
            // Price more than 18% above ma50 costs 1.5 points per extra percent, up to 30: a
            // deviation of 30 costs 18.
            ta.alphaTrendScore = ScreenerEngine.clampScore(ta.alphaTrendScore - Math.min(30.0, (deviation50 - 18.0) * 1.5));
        }
        ta.alphaSetupScore = ScreenerEngine.clampScore(ta.volatilityContractScore * 0.25 + ta.bbWidthScore * 0.2 + ta.recentRangeScore * 0.15 + ta.breakoutScore * 0.2 + volumeContract * 0.1 + ScreenerEngine.clampScore(ta.volumeSpikeRatio * 35.0) * 0.1);
        // Peaks at an RSI of 58: an RSI of 70 scores 100-33.6 = 66.4.
        ta.rsiScore = ScreenerEngine.clampScore(100.0 - Math.abs(ta.rsi - 58.0) * 2.8);
        // An ATR of 3% of the close scores 100-36 = 64.
        ta.atrRiskScore = ScreenerEngine.clampScore(100.0 - atrPct * 12.0);
        ta.volatilityStabilityScore = ScreenerEngine.clampScore(ta.atrRiskScore * 0.45 + ta.bbWidthScore * 0.3 + ta.recentRangeScore * 0.25);
        if (ta.rise5d > 15.0) {
            // The three anti-chase deductions stack, with caps of 35, 35 and 30; a 25% five-candle
            // rise deducts 15.
            ta.technicalAntiChasePenalty -= Math.min(35.0, (ta.rise5d - 15.0) * 1.5);
        }
        if (ta.rise20d > 35.0) {
            ta.technicalAntiChasePenalty -= Math.min(35.0, (ta.rise20d - 35.0) * 1.2);
        }
        if (ta.rsi > 78.0) {
            ta.technicalAntiChasePenalty -= Math.min(30.0, (ta.rsi - 78.0) * 2.0);
        }
        // Candles that are all identical have zero true range and are marked flat.
        ta.status = !Double.isFinite(atr14) || atr14 <= 0.0 ? "PRICE_FLAT" : "OK";
        return ta;
    }
    // Arguments are value/weight pairs; values are clamped before averaging
    public static double weightedAverage(double ... weightedValues) {
        double weightedSum = 0.0;
        double weightSum = 0.0;
        for (int i = 0; i + 1 < weightedValues.length; i += 2) {
            double value = ScreenerEngine.clampScore(weightedValues[i]);
            double weight = weightedValues[i + 1];
            weightedSum += value * weight;
            weightSum += weight;
        }
        return weightSum <= 0.0 ? 0.0 : ScreenerEngine.clampScore(weightedSum / weightSum);
    }
    /**
     * Returns the trimmed sector, or the placeholder label when the sector is null or blank.
     */
    public static String sectorOf(StockRecord stock) {
        if (stock.sector == null || stock.sector.trim().isEmpty()) return "미분류";
        return stock.sector.trim();
    }
    public static double recentRise(int days, ArrayList<PriceCandle> c) {
        // Compares the last close with the close `days` candles earlier: with 30 candles and days
        // 5, index 24 against index 29. Too short a history or a non-positive old close gives 0.
        int index = c.size() - days - 1;

        if (index < 0) return 0.0;

        double old = ((PriceCandle)c.get(index)).close;

        if (old <= 0.0) return 0.0;

        return (((PriceCandle)c.get(c.size() - 1)).close / old - 1.0) * 100.0;
    }
    public static double averageClose(ArrayList<PriceCandle> c, int from, int to) {
        double sum = 0;
        // Half-open range [from, to). An invalid range returns 0 rather than throwing, which
        // callers read as "no average".
        if (from >= 0 && to > from && to <= c.size()) {
            for (int i = from; i < to; ++i) {
                sum += (double)((PriceCandle)c.get(i)).close;
            }
            sum /= (double)(to - from);
        }
        return sum;
    }
    public static double recentAverageClose(int n, ArrayList<PriceCandle> c) {
        return ScreenerEngine.averageClose(c, Math.max(0, c.size() - n), c.size());
    }
    public static double averageVolume(ArrayList<PriceCandle> c, int from, int to) {
        double sum = 0.0;
        if (from >= 0 && to > from && to <= c.size()) {
            for (int i = from; i < to; ++i) {
                sum += (double)((PriceCandle)c.get(i)).volume;
            }
            sum /= (double)(to - from);
        }
        return sum;
    }
    public static double minLow(ArrayList<PriceCandle> candles, int from, int to) {
        // The bounds are clipped to the list. An empty range returns 0 instead of the sentinel.
        double value = Double.MAX_VALUE;
        for (int i = Math.max(0, from); i < Math.min(to, candles.size()); ++i) {
            value = Math.min(value, (double)((PriceCandle)candles.get(i)).low);
        }
        return value == Double.MAX_VALUE ? 0.0 : value;
    }
    public static double maxHigh(ArrayList<PriceCandle> candles, int from, int to) {
        double value = 0.0;
        for (int i = Math.max(0, from); i < Math.min(to, candles.size()); ++i) {
            value = Math.max(value, (double)((PriceCandle)candles.get(i)).high);
        }
        return value;
    }
    /**
     * intraday receives entry quality from every caller. Below 70, each missing point costs 0.35,
     * up to 20 (entry 40 costs 10.5), and scores from a snapshot that is not ready are capped at
     * 44.
     */
    public static double capScore(double value, double intraday, TechnicalSnapshot ta) {
        double capped = value;
        if (intraday < 70.0) {
            capped -= Math.min(20.0, (70.0 - intraday) * 0.35);
        }
        capped = Math.min(capped, ta.isReady() ? 100.0 : 44.0);
        return ScreenerEngine.clampScore(capped);
    }
    public static double boostScore(double value, double shortScore, double longScore, TechnicalSnapshot ta) {
        double bonus = 0.0;
        // Bonuses apply only when the strongest of the three trend scores reaches 80. They can
        // total 13 but are limited to 12.
        if (Math.max(ta.trendScore, Math.max(ta.longTrendScore, ta.alphaTrendScore)) >= 80.0) {
            if (ta.rise60d >= 30.0) {
                bonus += 4.0;
            }
            if (ta.rise120d >= 50.0) {
                bonus += 3.0;
            }
            if (shortScore >= 65.0) {
                bonus += 3.0;
            }
            if (ta.breakoutScore >= 55.0) {
                bonus += 1.5;
            }
            if (longScore >= 50.0) {
                bonus += 1.5;
            }
        }
        return ScreenerEngine.clampScore(value + Math.min(12.0, bonus));
    }
    public static double scoreJalroRio(double sector, double liquidity, double entry, TechnicalSnapshot ta) {
        double base = ScreenerEngine.weightedAverage(ta.alphaTrendScore, 0.18, ta.alphaSetupScore, 0.18, sector, 0.12, liquidity, 0.1, ta.breakoutScore, 0.09, ta.atrRiskScore, 0.08);
        // The callers pass the sector and liquidity scores as boostScore's second and third
        // arguments.
        base = ScreenerEngine.boostScore(base, sector, liquidity, ta);
        return ScreenerEngine.capScore(base, entry, ta);
    }
    public static double scoreShortTerm(TechnicalSnapshot ta, double intraday) {
        // Short-term weights total 0.97, and unlike the other horizons no trend boost is applied.
        // A volume spike ratio of 2 counts as 70.
        return ScreenerEngine.capScore(ScreenerEngine.weightedAverage(ta.breakoutScore, 0.25, ScreenerEngine.clampScore(ta.volumeSpikeRatio * 35.0), 0.18, ta.trendScore, 0.16, ta.rsiScore, 0.12, ta.atrRiskScore, 0.1, ta.volatilityContractScore, 0.1, ta.bbWidthScore, 0.06), intraday, (TechnicalSnapshot)ta);
    }
    public static double scoreMidTerm(double sector, double liquidity, double entry, TechnicalSnapshot ta) {
        double base = ScreenerEngine.weightedAverage(ta.trendScore, 0.25, ta.breakoutScore, 0.14, liquidity, 0.14, sector, 0.1, ta.atrRiskScore, 0.07);
        base = ScreenerEngine.boostScore(base, sector, liquidity, ta);
        return ScreenerEngine.capScore(base, entry, ta);
    }
    public static double clampScore(double value) {
        // NaN and infinities become 0, so even positive infinity scores 0 rather than 100.
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(0.0, Math.min(100.0, value));
    }
}
