/*
 * Turns a futures daily-price response into the latest usable KOSPI200 closing quote for the night
 * or the day session. parse first checks that the contract reported in output1 matches the
 * requested one. It then gathers valid closes from output2 dated within ten days of today, sorted
 * by date. Walking those dates newest first, it computes each date's session close time in Seoul
 * and returns the first one NightQuoteDisplayPolicy accepts, with its percent change and the close
 * series up to that date. If none qualifies, it throws ContractUnavailableException.
 */
package app.market;

import com.jalrorio.mobile.model.NightFuturesContract;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import com.jalrorio.mobile.model.NightQuoteDisplayPolicy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NightFuturesParser implements ContractMapper {
    /**
     * Chooses the session: true puts the close at 06:00 the next day, false at 15:45 on the trade
     * date.
     */
    public final boolean night;

    /**
     * Reference date for the ten-day window; rows dated after it are ignored.
     */
    public final LocalDate today;

    public NightFuturesParser(boolean night, LocalDate today) {
        this.night = night;
        this.today = today;
    }

    @Override
    public Object parse(String source, JSONObject response) throws Exception {
        long now = System.currentTimeMillis();
        ZoneId zone = MarketZones.SEOUL_ZONE;
        JSONObject current = response.optJSONObject("output1");
        String actual = current == null ? "" : current.optString("futs_shrn_iscd", "").trim();
        // A different short code is accepted only when both codes map to the same non-empty
        // kospi200RestCode value. An empty or blank reported code skips the check.
        if (!actual.isEmpty() && !source.equalsIgnoreCase(actual)) {
            String sourceRoot = NightFuturesContract.kospi200RestCode(source);
            if (sourceRoot.isEmpty() || !sourceRoot.equals(NightFuturesContract.kospi200RestCode(actual))) {
                throw new Exception("선물 종가 월물 불일치");
            }
        }
        JSONArray daily = response.optJSONArray("output2");
        NavigableMap<LocalDate, Double> closes = new TreeMap<>();
        if (daily != null) {
            for (int i = 0; i < daily.length(); i++) {
                JSONObject row = daily.optJSONObject(i);
                if (row == null) continue;
                LocalDate date;
                double close;
                try {
                    date = LocalDate.parse(row.optString("stck_bsop_date", ""), DateTimeFormatter.BASIC_ISO_DATE);
                } catch (Exception ignored) {
                    continue;
                }
                if (date.isAfter(today) || date.isBefore(today.minusDays(10))) continue;
                try {
                    close = Double.parseDouble(row.optString("futs_prpr", "").replace(",", ""));
                } catch (Exception ignored) {
                    continue;
                }
                // For duplicate dates the last valid row wins, because TreeMap put replaces the
                // earlier value.
                if (Double.isFinite(close) && close > 0.0) closes.put(date, close);
            }
        }
        for (NavigableMap.Entry<LocalDate, Double> entry : closes.descendingMap().entrySet()) {
            LocalDate tradeDate = entry.getKey();
            LocalTime closeTime = night
                    ? LocalTime.of(6, 0) : LocalTime.of(15, 45);
            LocalDateTime close = night
                    ? tradeDate.plusDays(1).atTime(closeTime)
                    : tradeDate.atTime(closeTime);
            long timestamp = close.atZone(MarketZones.SEOUL_ZONE).toInstant().toEpochMilli();
            if (!NightQuoteDisplayPolicy.usable(timestamp, now)) continue;
            Map.Entry<LocalDate, Double> previous = closes.lowerEntry(tradeDate);
            double value = entry.getValue();
            // Percent change against the nearest earlier close: 350 after 340 gives (350 - 340) /
            // 340 × 100 ≈ 2.94, and the oldest date gives NaN.
            double change = previous == null ? Double.NaN
                    : (value - previous.getValue()) / previous.getValue() * 100.0;
            StringBuilder series = new StringBuilder();
            // The series lists every kept close from oldest up to and including this date,
            // comma-separated.
            for (double close2 : closes.headMap(tradeDate, true).values()) {
                if (series.length() > 0) series.append(',');
                series.append(close2);
            }
            return new NightMarketSnapshot.Quote("kospi200",
                    night ? "코스피200 야간선물 최근종가" : "코스피200 주간선물 최근종가",
                    value, change, timestamp, "", series.toString());
        }
        JSONObject first = daily == null ? null : daily.optJSONObject(0);
        String detail = first == null ? "" : " · 첫 날짜 " + first.optString("stck_bsop_date", "없음")
                + " · 첫 가격 " + first.optString("futs_prpr", "없음");
        throw new ContractUnavailableException("최근 7일 내 선물 종가 없음 · 응답 행 "
                + (daily == null ? "누락" : daily.length()) + detail);
    }

}
