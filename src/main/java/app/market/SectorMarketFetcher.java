/*
 * Loads sector names with their daily change rates over HTTP and wraps them in a timestamped
 * snapshot. fetch tries a rankings URL first and a second URL only if the first fails with
 * IOException. requestSnapshot makes one GET, reads the whole body as UTF-8 and passes it to
 * parseEntries, which accepts either a bare JSON array or an object holding "items" or "list". A
 * non-200 status, malformed JSON and an empty result all surface as IOException, which is what
 * lets fetch fall back.
 */
package app.market;

import com.jalrorio.mobile.model.SectorMarketSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SectorMarketFetcher {
    public static SectorMarketSnapshot fetch() throws IOException {
        // Only an IOException from the first request moves on to the second URL; any other
        // exception leaves fetch directly.
        try {
            return requestSnapshot(
                    "https://stock.naver.com/api/stockSecurity/rankings/v2/domestic/industries"
                            + "?sortType=changeRate&size=100&period=daily"
            );
        } catch (IOException primaryError) {
            // Fall back to the older sector list endpoint.
            try {
                return requestSnapshot(
                        "https://stock.naver.com/api/domestic/market/upjong/list"
                                + "?startIdx=0&pageSize=100&sortType=changeRate"
                );
            } catch (IOException fallbackError) {
                // The first error is attached as suppressed to the second, so the wrapped
                // exception carries both causes.
                fallbackError.addSuppressed(primaryError);
                throw new IOException("업종 시세 연결에 실패했습니다.", fallbackError);
            }
        }
    }

    public static SectorMarketSnapshot requestSnapshot(String endpoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("GET");
            // With 5000 ms for connecting and 5000 ms for each blocking read, a stalled server
            // costs at least several seconds before fetch can try the next URL.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) AVS-Mobile");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Referer", "https://stock.naver.com/market/stock/kr/industry/1");
            connection.setRequestProperty("Cache-Control", "no-cache");

            int status = connection.getResponseCode();
            // Any status but 200, including other 2xx codes, fails with the code in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("업종 시세 응답 " + status);
            }
            ArrayList<SectorMarketSnapshot.Entry> entries;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // read returns -1 only at end of stream, so the loop drains the whole body;
                // zero-length reads write nothing.
                for (int count = input.read(chunk); count >= 0; count = input.read(chunk)) {
                    if (count > 0) {
                        buffer.write(chunk, 0, count);
                    }
                }
                entries = parseEntries(new String(
                        buffer.toByteArray(),
                        StandardCharsets.UTF_8
                ));
            }
            // An empty list, whether from a missing array or from every row being skipped, is
            // treated like a failed connection so fetch can fall back.
            if (entries.isEmpty()) {
                throw new IOException("업종 등락률을 확인할 수 없습니다.");
            }
            // The timestamp is the local clock after parsing, not a time taken from the response.
            return new SectorMarketSnapshot(entries, System.currentTimeMillis());
        } finally {
            connection.disconnect();
        }
    }

    public static ArrayList<SectorMarketSnapshot.Entry> parseEntries(String json) throws IOException {
        // Keying by name with putIfAbsent keeps the first rate seen for a duplicate name, and
        // insertion order keeps the response's order.
        LinkedHashMap<String, SectorMarketSnapshot.Entry> entries = new LinkedHashMap<>();
        try {
            Object root = new JSONTokener(json).nextValue();
            JSONArray items;
            if (root instanceof JSONArray) {
                items = (JSONArray) root;
            } else if (root instanceof JSONObject) {
                JSONObject object = (JSONObject) root;
                // "list" is tried only when "items" is absent or not an array.
                items = object.optJSONArray("items");
                if (items == null) {
                    items = object.optJSONArray("list");
                }
            } else {
                throw new IOException("업종 시세 응답 형식이 올바르지 않습니다.");
            }
            // An object with neither array yields an empty list here; requestSnapshot then rejects
            // it.
            if (items == null) {
                return new ArrayList<>();
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String name = item.optString("name", "").trim();
                // Skip names that were decoded with replacement characters.
                if (name.isEmpty() || name.indexOf('\uFFFD') >= 0) {
                    continue;
                }
                // changeRate may be a number or a string; for example "+1.25%" becomes "1.25" and
                // parses to 1.25, while a missing value becomes "", fails to parse and skips the
                // row.
                Object rawRate = item.opt("changeRate");
                if (rawRate == null) {
                    rawRate = "";
                }
                double rate;
                try {
                    rate = Double.parseDouble(String.valueOf(rawRate)
                            .replace("%", "")
                            .replace("+", "")
                            .trim());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // parseDouble accepts "NaN" and "Infinity", so those rates are dropped here.
                if (Double.isFinite(rate)) {
                    entries.putIfAbsent(
                            name,
                            new SectorMarketSnapshot.Entry(name, rate)
                    );
                }
            }
        } catch (JSONException parseError) {
            // JSON errors are rethrown as IOException with the same message as an unexpected root
            // type.
            throw new IOException("업종 시세 응답 형식이 올바르지 않습니다.", parseError);
        }
        return new ArrayList<>(entries.values());
    }
}
