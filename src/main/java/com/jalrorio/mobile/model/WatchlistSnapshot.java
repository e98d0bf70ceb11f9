/*
 * Turns stock records into cached JSON rows keyed by ticker, decides whether a cached row can be
 * reused, and attaches analysis scores to a scan result. capture writes the size fields only for
 * valid records, and usable requires those fields, so a row from an invalid record never passes
 * it. withAnalysis takes the top score among four strategy keys from a recent analysis. It falls
 * back to pendingAnalysis's zero-score "관심" row when the analysis is stale or has no acceptable
 * score.
 */
package com.jalrorio.mobile.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.scoring.StockRecord;
import app.scoring.TechnicalSnapshot;
import app.util4.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds and validates watchlist snapshot rows. */
public final class WatchlistSnapshot {
    private WatchlistSnapshot() {}

    /** Captures the given stocks keyed by ticker; volume and size fields are written only for
     *  ready records. */
    public static JSONObject capture(List<StockRecord> universe) throws JSONException {
        // A later record with the same ticker replaces the earlier one in the object.
        JSONObject values = new JSONObject();
        for (StockRecord stock : universe) {
            JSONObject value = new JSONObject()
                    .put("ticker", stock.ticker).put("name", stock.name)
                    .put("market", stock.market).put("source", "NAVER_MARKET_LIST")
                    .put("source_time", stock.industry)
                    .put("received_at", stock.pivot)
                    .put("ready", stock.isValid());
            // A record that is not valid gets only the descriptive fields and ready set to false.
            if (stock.isValid()) value.put("volume", stock.volume)
                    .put("trading_value", stock.turnover).put("market_cap", stock.shares);
            values.put(stock.ticker, value);
        }
        return values;
    }

    private static ScanResult pendingAnalysis(ScanResult s) {
        // Returns the same instance when it already has score 0 and this bucket, rather than
        // making a copy.
        if ("관심".equals(s.bucket) && s.score == 0) return s;
        return new ScanResult(s.ticker, s.name, s.price, s.changeRate, s.volume,
                s.tradingValue, s.marketCap, s.todayHighPrice, s.todayLowPrice,
                0, "관심", "자료 재평가 대기", s.sector, s.listingMarket);
    }

    /** A cached row is usable when it matches ticker and market, is ready and at most one day old. */
    public static boolean usable(JSONObject value,String ticker,String market,long now) {
        // received_at must lie in (0, now] and be at most 86,400,000 ms (24 hours) old. Volume and
        // trading value default to -1 when absent, so missing fields fail the check, and market
        // cap must be positive.
        return value != null && ticker.equals(value.optString("ticker"))
                && market.equals(value.optString("market")) && value.optBoolean("ready")
                && value.optLong("received_at",0) > 0
                && value.optLong("received_at",0) <= now
                && now - value.optLong("received_at",0) <= 86_400_000L
                && value.optLong("volume",-1) >= 0 && value.optLong("trading_value",-1) >= 0
                && value.optLong("market_cap",0) > 0
                && !value.optString("source_time").isEmpty();
    }

    public static ScanResult withAnalysis(ScanResult base,TechnicalSnapshot analysis,long now) {
        // The analysis must pass AppUtils.isFreshForDate and have been scored no later than now
        // and within the last six hours (21,600,000 ms).
        if (analysis == null || !AppUtils.isFreshForDate(analysis,now)
                || analysis.scoredAt <= 0 || analysis.scoredAt > now
                || now - analysis.scoredAt > 6L * 3600_000L) return pendingAnalysis(base);
        // Starting at -1 lets a score of exactly 0 still win.
        double score = -1;
        String bucket = "";
        for (Map.Entry<String, Double> entry : analysis.strategyScores.entrySet()) {
            // Only these four strategy keys count; any other key is skipped.
            if (!Arrays.asList("단기","중기","장기","알파 바이퍼").contains(entry.getKey())) continue;
            double value = entry.getValue();
            // A score must be finite and between 0 and 100, and only a strictly higher score
            // replaces the best, so on a tie the key seen first in the map's iteration order
            // stays. Example: {"단기":72,"중기":80,"other":95} gives bucket "중기" with 80.
            if (Double.isFinite(value) && value>=0 && value<=100 && value > score) {
                score = value;
                bucket = entry.getKey();
            }
        }
        // When no score is acceptable the bucket stays empty, and the row falls back to pending.
        if (bucket.isEmpty()) return pendingAnalysis(base);
        return new ScanResult(base.ticker, base.name, base.price, base.changeRate, base.volume,
                base.tradingValue, base.marketCap, base.todayHighPrice, base.todayLowPrice,
                score, bucket, "관심종목 분석 점수 · 추천 선정 여부와 별도",
                base.sector, base.listingMarket);
    }

}
