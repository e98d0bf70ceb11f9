/*
 * Maps stock tickers to sector labels from two packaged assets: a CSV whose sector column is
 * refined by keywords in the stock name, and a JSON industry snapshot that takes precedence once
 * loaded. The constructor fills sectorByTicker from the CSV and then applies the snapshot; a
 * failure in either step is swallowed, leaving whatever had loaded by then. applySnapshot builds a
 * complete new map before swapping it into a volatile field, so sectorOf and resolveSector see
 * either the old map or the new one, never a partial one. Returned labels pass through
 * PortfolioSafetyPolicy.sector.
 */
package app.order.recovery;

import com.jalrorio.mobile.AvsApplication;
import com.jalrorio.mobile.model.PortfolioSafetyPolicy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SectorCatalog {
    /**
     * Filled only while the constructor runs; later reads rely on that.
     */
    public final HashMap<String, String> sectorByTicker = new HashMap<>();
    public volatile Map<String, String> industryByTicker = Collections.emptyMap();
    /**
     * Fetch time of the snapshot now in effect, 0 until one is applied; snapshots older than this
     * are ignored.
     */
    public volatile long industryFetchedAt;

    public SectorCatalog(AvsApplication application) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(application.getAssets().open("sector_map.csv"), StandardCharsets.UTF_8))) {
            // Column positions default to 0, 1 and 2 and are replaced only for header names that
            // match exactly after trimming and unquoting.
            String line; boolean header = true; int ticker = 0, name = 1, sector = 2;
            while ((line = reader.readLine()) != null) {
                if (header) {
                    String[] fields = line.split(",", -1);
                    for (int i = 0; i < fields.length; i++) {
                        if ("ticker".equals(trimUnquote(fields[i]))) ticker = i;
                        if ("name".equals(trimUnquote(fields[i]))) name = i;
                        if ("sector".equals(trimUnquote(fields[i]))) sector = i;
                    }
                    header = false; continue;
                }
                String[] fields = line.split(",", -1);
                // Rows too short to hold all three columns are skipped.
                if (fields.length <= Math.max(name, Math.max(ticker, sector))) continue;
                String symbol = trimUnquote(fields[ticker]);
                String stockName = trimUnquote(fields[name]);
                String classified = PortfolioSafetyPolicy.sector(symbol, stockName, classifySector(stockName, trimUnquote(fields[sector])));
                // Only symbols of six characters starting with a digit followed by digits or
                // capitals, or of exactly seven digits, are kept; an empty classification is
                // stored as "미분류".
                if (symbol.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})")) sectorByTicker.put(symbol, classified.isEmpty() ? "미분류" : classified);
            }
        } catch (Exception ignored) {
            // A missing or unreadable CSV mapping is skipped.
        }
        try (BufferedReader snapshot = new BufferedReader(new InputStreamReader(application.getAssets().open("kind_industries.json"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators, which JSON parsing tolerates between tokens.
            for (String line; (line = snapshot.readLine()) != null;) builder.append(line);
            applySnapshot(new JSONObject(builder.toString()), System.currentTimeMillis());
        } catch (Exception ignored) {
            // A malformed packaged snapshot leaves the CSV mapping in effect.
        }
    }

    public static String trimUnquote(String value) {
        String trimmed = value == null ? "" : value.trim();
        // Outer quotes are removed and doubled quotes collapsed, so "say ""hi""" becomes say "hi";
        // a lone quote character is returned as it is.
        return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed.substring(1, trimmed.length() - 1).replace("\"\"", "\"") : trimmed;
    }

    public static boolean containsAny(String value, String... needles) { for (String needle : needles) if (value.contains(needle)) return true; return false; }

    public static String classifySector(String name, String original) {
        // Spaces are removed so keyword matches do not depend on spacing in the name.
        String branded = name == null ? "" : name.replace(" ", "");
        // Financial keywords are tested before the original sector, so they override any sector
        // given.
        if (containsAny(branded, "금융", "은행", "증권", "보험", "캐피탈", "생명")) return "금융";
        // original must be non-null; any non-empty value other than "기타" or "미분류" is kept as
        // given.
        if (!(original.isEmpty() || "기타".equals(original) || "미분류".equals(original))) return original;
        if (containsAny(branded, "반도체", "하이닉스")) return "반도체";
        if (containsAny(branded, "네오셈", "에프에스티", "HPSP", "ISC", "리노공업", "원익IPS", "주성엔지니어링", "한미반도체", "DB하이텍", "서울반도체")) return "반도체";
        if (containsAny(branded, "바이오", "제약", "셀트리온")) return "바이오/헬스케어";
        if (containsAny(branded, "에어로", "항공우주", "로템", "방산")) return "방산/항공";
        if (containsAny(branded, "전력", "전선", "일렉트릭", "에너빌리티")) return "전력/전선";
        if (containsAny(branded, "건설", "산업개발", "이앤씨", "엔지니어링")) return "건설";
        if (containsAny(branded, "난방공사", "가스공사", "한국전력")) return "전력/유틸리티";
        if (containsAny(branded, "푸드", "식품", "오뚜기", "농심", "동원산업")) return "식품/소비재";
        if (containsAny(branded, "스퀘어")) return "지주/투자";
        // Reaching here means no keyword matched, so empty or "기타" becomes "미분류" and "미분류" stays
        // itself.
        return original.isEmpty() || "기타".equals(original) ? "미분류" : original;
    }

    public final synchronized void applySnapshot(JSONObject value, long now) throws JSONException {
        long fetched = value.getLong("fetchedAt");
        // A snapshot with the wrong schema or source, a non-positive fetch time, one more than 60
        // seconds ahead of now, or one older than the current snapshot is ignored; an equal fetch
        // time is re-applied.
        if (value.getInt("schema") != 1
                || !"https://kind.krx.co.kr/corpgeneral/corpList.do?method=download&searchType=13".equals(value.getString("source"))
                || fetched <= 0L || fetched > now + 60_000L || fetched < industryFetchedAt) return;
        JSONObject industries = value.getJSONObject("industries");
        // An undersized snapshot throws instead of returning, leaving the current map untouched.
        if (industries.length() < 1_000) throw new IllegalArgumentException("Incomplete industry snapshot");
        HashMap<String, String> next = new HashMap<>();
        Iterator<String> keys = industries.keys();
        while (keys.hasNext()) {
            String ticker = keys.next(), industry = industries.getString(ticker).trim();
            // One bad row throws before the swap, so a partly valid snapshot never becomes
            // visible.
            if (!ticker.matches("[0-9A-Z]{6}") || industry.isEmpty() || industry.indexOf('\uFFFD') >= 0) throw new IllegalArgumentException("Invalid industry row");
            next.put(ticker, PortfolioSafetyPolicy.sector(ticker, "", industry));
        }
        // The map is published before the timestamp is updated.
        industryByTicker = Collections.unmodifiableMap(next);
        industryFetchedAt = fetched;
    }

    public final String sectorOf(String ticker) {
        if (industryByTicker.containsKey(ticker)) return industryByTicker.get(ticker);
        return PortfolioSafetyPolicy.sector(ticker, "", sectorByTicker.getOrDefault(ticker, "미분류"));
    }

    /**
     * Falls back in order: snapshot industry, then the supplied raw sector classified by name,
     * then the CSV sector classified again by name.
     */
    public final String resolveSector(String ticker, String name, String raw) {
        if (industryByTicker.containsKey(ticker)) return industryByTicker.get(ticker);
        String classified = classifySector(name, raw == null ? "" : raw.trim());
        if (!"미분류".equals(classified)) return PortfolioSafetyPolicy.sector(ticker, name, classified);
        return PortfolioSafetyPolicy.sector(ticker, name, classifySector(name, sectorByTicker.getOrDefault(ticker, "미분류")));
    }

}
