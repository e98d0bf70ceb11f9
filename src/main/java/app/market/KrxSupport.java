/*
 * Helpers for KRX market data. They validate an order into a BrokerOrderRecord and fetch a
 * KOSPI200 contract through a pluggable fetcher and mapper. They download the listed-company table
 * and turn its code and industry columns into a JSON snapshot, and they load the bundled sector
 * CSV as ranked StockRecords. unquoteCsv and parseRoundedLong are the field cleaners the CSV
 * loader relies on. fetchIndustrySnapshot reads the HTTP response into a document and hands it to
 * buildIndustryJson, which builds the snapshot. The class keeps no state beyond the retry delay
 * table.
 */
package app.market;

import android.content.Context;

import com.jalrorio.mobile.model.BrokerExecution;
import com.jalrorio.mobile.model.BrokerOrderRecord;
import com.jalrorio.mobile.model.NightFuturesContract;
import com.google.android.gms.internal.ads.cs;

import app.scoring.StockRecord;
import app.util.OrderPlanHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KrxSupport {
    /**
     * Three increasing waits: 2 s, 3.5 s and 5 s.
     */
    public static final long[] RETRY_DELAYS_MILLIS = {2000L, 3500L, 5000L};

    /**
     * Builds a KRX order record only when every field passes its check; any failure throws through
     * cs.x.
     */
    public static BrokerOrderRecord parseOrder(String orderNo, String code, String side, String exec, long qty, long filled) {
        // The order number must be 1 to 10 digits and not all zeros ("0012" passes, "000" fails).
        // The code must be six characters starting with a digit, or seven digits. The side must be
        // one of the two accepted labels, and the filled quantity must lie in 1..qty.
        if (!orderNo.matches("[0-9]{1,10}") || orderNo.matches("0+") || !code.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") || (!"매수".equals(side) && !"매도".equals(side)) || filled <= 0 || filled > qty) {
            cs.x("원주문 정보 불일치");
            return null;
        }
        // Only order number, execution, code, side and filled quantity go into the execution, with
        // the other fields blank or zero; the order quantity sits on the record and the exchange
        // is fixed to KRX.
        return new BrokerOrderRecord(new BrokerExecution("", orderNo, exec, "", code, "", "", side, 0L, 0L, 0L, filled, ""), qty, 0L, 0L, "", "KRX", false);
    }

    /**
     * Null becomes empty. After trimming, one pair of enclosing quotes is removed and doubled
     * quotes collapse, so "a""b" yields a"b; unquoted text is only trimmed.
     */
    public static String unquoteCsv(String s) {
        if (s == null) {
            s = "";
        }
        s = s.trim();
        if (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    public static Object fetchKospi200Contract(String code, ContractFetcher fetcher, ContractMapper mapper) throws Exception {
        // The LinkedHashSet keeps the long REST code first and drops the short code if the two are
        // equal.
        LinkedHashSet<String> codes = new LinkedHashSet();
        String longCode = NightFuturesContract.kospi200RestCode(code);
        if (!longCode.isEmpty()) {
            codes.add(longCode);
        }
        // The short code is tried second only in the A0-plus-four-digits form, and only when a
        // long code exists; with no long code the set is empty and the generic exception below is
        // thrown.
        if (!longCode.isEmpty() && code.matches("A0[0-9]{4}")) {
            codes.add(code);
        }
        ContractUnavailableException last = null;
        for (String c : codes) {
            // Exceptions from the fetcher, and any parse failure other than
            // ContractUnavailableException, end the loop and propagate.
            JSONObject out = fetcher.fetchJson(c);
            try {
                return mapper.parse(c, out);
            } catch (ContractUnavailableException e) {
                last = e;
            }
        }
        // last holds the failure from the final candidate tried, and that failure is the one
        // rethrown.
        if (last == null) {
            throw new ContractUnavailableException("KOSPI200 contract unavailable");
        }
        throw last;
    }

    public static JSONObject fetchIndustrySnapshot() throws IOException, JSONException {
        String endpoint = "https://kind.krx.co.kr/corpgeneral/corpList.do?method=download&searchType=13";
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Timeouts are 4 s to connect and 6 s to read. Any status but 200 becomes an
            // IOException, and the connection is disconnected on every path.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 AVS-Mobile");
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("KRX industry HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                // The result is whatever buildIndustryJson returns, which is null when the table
                // gives one code two different industries.
                JSONObject snapshot = buildIndustryJson(OrderPlanHelper.readDocument(in), System.currentTimeMillis());
                return snapshot;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Null or blank codes give false; the match ignores case and surrounding spaces.
     */
    public static boolean isRateLimitCode(String code) {
        if (code == null) {
            code = "";
        }
        String c = code.trim();
        return "EGW00201".equalsIgnoreCase(c) || "EGW00215".equalsIgnoreCase(c);
    }

    /**
     * Reads the bundled sector_map.csv, skipping the header line and any row with fewer than 19
     * columns. Every checked row must be dated today in Asia/Seoul, or the whole load fails.
     * Fields are split on each comma, so values must not contain commas themselves.
     */
    public static ArrayList loadSectorRecommendations(Context context) throws Exception {
        ArrayList<StockRecord> out = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("sector_map.csv"), StandardCharsets.UTF_8));
        try {
            String line;
            boolean header = true;
            while ((line = reader.readLine()) != null) {
                if (header) {
                    header = false;
                } else {
                    String[] p = line.split(",", -1);
                    if (p.length >= 19) {
                        String asOf = unquoteCsv(p[11]);
                        LocalDate asOfDate;
                        try {
                            // The date is the first 10 characters of column 11 in ISO form; a
                            // shorter or malformed value aborts the load.
                            asOfDate = LocalDate.parse(asOf.substring(0, 10));
                        } catch (Exception e) {
                            throw new Exception("내장 추천종목 데이터 날짜 확인 불가", e);
                        }
                        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
                        if (asOfDate != null && asOfDate.equals(today)) {
                            String code = unquoteCsv(p[0]);
                            // Column 0 must be a valid code, and the flags in columns 9 and 10
                            // must both be false.
                            if (code.matches("(?:[0-9][0-9A-Z]{5}|[0-9]{7})") && !Boolean.parseBoolean(unquoteCsv(p[9])) && !Boolean.parseBoolean(unquoteCsv(p[10]))) {
                                long price = parseRoundedLong(p[6]);
                                long volume = parseRoundedLong(p[4]);
                                // Share count comes from column 12, falling back to column 3; rows
                                // with no positive price or share count are skipped without taking
                                // a rank.
                                long shares = parseRoundedLong(p[12]);
                                if (shares <= 0) {
                                    shares = parseRoundedLong(p[3]);
                                }
                                if (price <= 0 || shares <= 0) {
                                    continue;
                                }
                                // Rank is the 1-based position among accepted rows, so the third
                                // kept row gets 3 in all three rank fields.
                                int rank = out.size() + 1;
                                StockRecord record = new StockRecord();
                                record.ticker = code;
                                record.name = unquoteCsv(p[1]);
                                record.price = price;
                                double score = 0.0;
                                // An unparseable score in column 7 leaves 0.0.
                                try {
                                    score = Double.parseDouble(unquoteCsv(p[7]).replace(",", ""));
                                } catch (Exception e2) {
                                }
                                record.score = score;
                                record.volume = volume;
                                // Turnover comes from column 13, or from column 5 when that value
                                // is zero or negative.
                                record.turnover = parseRoundedLong(p[13]);
                                if (record.turnover <= 0) {
                                    record.turnover = parseRoundedLong(p[5]);
                                }
                                record.shares = shares;
                                record.bucketRank = rank;
                                record.sectorRank = rank;
                                record.marketRank = rank;
                                record.sector = unquoteCsv(p[14]);
                                out.add(record);
                            }
                        } else {
                            throw new Exception("내장 추천종목 가격 데이터가 오늘 자료가 아닙니다: " + asOfDate);
                        }
                    }
                }
            }
            reader.close();
            return out;
        } catch (Throwable th) {
            try {
                reader.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    /**
     * Strips quotes and thousands separators, then rounds, so "1,234.6" gives 1235; null, empty or
     * non-numeric input gives 0.
     */
    public static long parseRoundedLong(String value) {
        try {
            return Math.round(Double.parseDouble(unquoteCsv(value).replace(",", "")));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rows are scanned until one has a cell labelled as the code column; that row also sets the
     * industry column. If no industry label has been seen by then, no data row is read and the
     * size check fails.
     */
    public static JSONObject buildIndustryJson(e6.g_2 document, long fetchedAt) throws IOException, JSONException {
        int code = -1;
        int industry = -1;
        JSONObject out = new JSONObject();
        // All table rows of the document.
        n4.g_2.m("tr");
        ArrayList rows = q5.b_2.j(g6.v.k("tr"), document);
        for (Object row : rows) {
            e6.l_2 r = (e6.l_2) row;
            // Header and data cells of the row.
            n4.g_2.m("th,td");
            g6.e_2 cols = q5.b_2.j(g6.v.k("th,td"), r);
            if (code < 0) {
                for (int i = 0; i < cols.size(); i++) {
                    if ("종목코드".equals(((e6.l_2) cols.get(i)).V().trim())) {
                        code = i;
                    }
                    if ("업종".equals(((e6.l_2) cols.get(i)).V().trim())) {
                        industry = i;
                    }
                }
            } else if (industry >= 0 && cols.size() > Math.max(code, industry)) {
                // Reached only after the header row, and only for rows long enough to hold both
                // columns.
                String c = ((e6.l_2) cols.get(code)).V().trim();
                String ind = ((e6.l_2) cols.get(industry)).V().trim();
                // A row is kept only for a six-character uppercase alphanumeric code and a
                // non-empty industry without U+FFFD, the replacement character left by failed
                // decoding.
                if (c.matches("[0-9A-Z]{6}") && !ind.isEmpty() && ind.indexOf(65533) < 0) {
                    // A repeated code with the same industry is accepted; a different industry
                    // calls cs.x and returns null.
                    if (out.has(c) && !ind.equals(out.getString(c))) {
                        cs.x("Conflicting KRX industry " + c);
                        return null;
                    }
                    out.put(c, ind);
                }
            }
        }
        // Fewer than 1000 codes is treated as a partial download and throws.
        if (out.length() < 1000) {
            throw new IOException("Incomplete KRX industry snapshot: " + out.length());
        }
        // Wraps the map with schema 1, the source address and the fetch time.
        return new JSONObject().put("schema", 1).put("source", "https://kind.krx.co.kr/corpgeneral/corpList.do?method=download&searchType=13").put("fetchedAt", fetchedAt).put("industries", out);
    }
}
