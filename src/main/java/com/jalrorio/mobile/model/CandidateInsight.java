/*
 * Builds a compact summary for one stock code from a JSON response: the 52-week high and low, plus
 * summed foreign and institution net buy quantities. The sums cover up to the five newest dates
 * within 30 days before fetch time in Seoul. parse produces the summary, while toJson and fromJson
 * round-trip it through short keys with range checks on load. fresh treats it as usable for under
 * six hours after fetchedAt.
 */
package com.jalrorio.mobile.model;

import com.google.android.gms.internal.ads.cs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small candidate-only 52-week range and investor flow summary. */
public final class CandidateInsight {
    public final long high52;
    public final long low52;
    public final long foreignShares;
    public final long institutionShares;
    public final int flowDays;
    public final String flowDate;
    public final long fetchedAt;

    private CandidateInsight(long high52, long low52, long foreignShares,
                             long institutionShares, int flowDays, String flowDate, long fetchedAt) {
        this.high52 = high52; this.low52 = low52;
        this.foreignShares = foreignShares; this.institutionShares = institutionShares;
        this.flowDays = flowDays; this.flowDate = flowDate; this.fetchedAt = fetchedAt;
    }

    public String toJson() {
        try {
            return new JSONObject().put("high52", high52).put("low52", low52)
                    .put("foreign", foreignShares).put("institution", institutionShares)
                    .put("days", flowDays).put("date", flowDate).put("at", fetchedAt).toString();
        } catch (Exception e) { cs.throwRuntime(e); return null; }
    }

    public static CandidateInsight fromJson(String value) {
        try {
            JSONObject o = new JSONObject(value);
            // Missing or mistyped keys make getInt, getString or getLong throw, which the catch
            // turns into a null result.
            int days = o.getInt("days");
            String date = o.getString("date");
            // Rejects any field outside its valid range.
            if (days < 0 || days > 5 || o.getLong("at") <= 0L || o.getLong("high52") < 0
                    || o.getLong("low52") < 0) return null;
            // A non-zero flow window needs an ISO date; with zero days the date is not checked,
            // matching parse, which stores an empty date only when no rows qualified.
            if (days > 0) java.time.LocalDate.parse(date);
            return new CandidateInsight(o.getLong("high52"), o.getLong("low52"),
                    o.getLong("foreign"), o.getLong("institution"), days, date, o.getLong("at"));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Removes commas and surrounding spaces, then accepts an optional sign and digits, e.g.
     * "1,234" gives 1234. Anything else yields null, including null input or a value too large for
     * long.
     */
    private static Long integer(String value) {
        try {
            String normalized = value.replace(",", "").trim();
            return normalized.matches("[+-]?\\d+") ? Long.valueOf(normalized) : null;
        } catch (RuntimeException e) { return null; }
    }

    public static CandidateInsight parse(String expectedCode, String json, long fetchedAt)
            throws JSONException {
        JSONObject root = new JSONObject(json);
        if (!expectedCode.equals(root.optString("itemCode"))) {
            cs.v("\uc885\ubaa9 \ubd88\uc77c\uce58");
            return null;
        }
        long high = 0L;
        long low = 0L;
        JSONArray totals = root.optJSONArray("totalInfos");
        if (totals != null) {
            for (int i = 0; i < totals.length(); i++) {
                JSONObject item = totals.optJSONObject(i); if (item == null) continue;
                // Non-positive or unparseable values are skipped, so an absent high or low stays
                // 0.
                Long value = integer(item.optString("value")); if (value == null || value <= 0L) continue;
                if ("highPriceOf52Weeks".equals(item.optString("code"))) high = value;
                if ("lowPriceOf52Weeks".equals(item.optString("code"))) low = value;
            }
        }
        if (high > 0L && low > high) { high = 0L; low = 0L; } // malformed range

        LocalDate today = Instant.ofEpochMilli(fetchedAt).atZone(ZoneId.of("Asia/Seoul")).toLocalDate();
        // Reverse order puts the newest date first, so both the summing loop and firstKey start
        // from the latest day.
        TreeMap<LocalDate, long[]> byDate = new TreeMap<>(java.util.Comparator.reverseOrder());
        JSONArray trends = root.optJSONArray("dealTrendInfos");
        if (trends != null) for (int i = 0; i < trends.length(); i++) {
            JSONObject row = trends.optJSONObject(i); if (row == null || !expectedCode.equals(row.optString("itemCode"))) continue;
            LocalDate date;
            try {
                date = LocalDate.parse(row.optString("bizdate"), DateTimeFormatter.BASIC_ISO_DATE);
                Long foreign = integer(row.optString("foreignerPureBuyQuant"));
                Long institution = integer(row.optString("organPureBuyQuant"));
                // Rows dated after today or more than 30 days back, or with unparseable
                // quantities, are dropped; putIfAbsent keeps the first row seen for a repeated
                // date.
                if (date.isAfter(today) || date.isBefore(today.minusDays(30))
                        || foreign == null || institution == null) continue;
                byDate.putIfAbsent(date, new long[]{foreign, institution});
            } catch (RuntimeException ignored) { }
        }
        long foreign = 0L; long institution = 0L; int days = 0;
        for (long[] day : byDate.values()) {
            // Example: with seven qualifying dates, only the newest five are summed. addExact
            // throws ArithmeticException on overflow, and this is not caught inside parse.
            if (days == 5) break;
            foreign = Math.addExact(foreign, day[0]);
            institution = Math.addExact(institution, day[1]);
            days++;
        }
        // Null results only when nothing was found, so a summary may carry a range without flow or
        // flow without a range.
        if (high == 0 && low == 0 && days == 0) { cs.v("\ucd94\ucc9c\uc885\ubaa9 \uc694\uc57d \uc790\ub8cc \uc5c6\uc74c"); return null; }
        return new CandidateInsight(high, low, foreign, institution, days,
                byDate.isEmpty() ? "" : byDate.firstKey().toString(), fetchedAt);
    }

    /** Drops parts starting with "자료 " and keeps at most four of the rest. */
    public static String recommendation(String reason) {
        if (reason == null || reason.trim().isEmpty()) return "선정 근거 미확인";
        java.util.ArrayList<String> kept = new java.util.ArrayList<>();
        for (String part : reason.split(" · ")) {
            if (part.startsWith("자료 ")) continue;
            kept.add(part.trim());
            if (kept.size() == 4) break;
        }
        return String.join(" · ", kept);
    }

    public boolean fresh(long now) {
        // Fresh only while now is at or after fetchedAt and less than 21,600,000 ms (six hours)
        // later; a clock behind fetchedAt counts as stale.
        return fetchedAt > 0L && now >= fetchedAt && now - fetchedAt < 21_600_000L;
    }
}
