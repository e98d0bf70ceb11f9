/*
 * Serves the public data feeds from the same synthetic market state: quotes, charts, listings,
 * sector rates, investor flows, news and world prices are all computed locally and carry no real
 * market data.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/** Public data: KIS master files, Naver, KRX KIND, Yahoo, the night-futures JSON, MK news RSS and the update server. */
final class PublicDataServer {
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;
    private static final String[][] WORLD = {{"NQ=F", "Nasdaq 100 Futures", "21000"}, {"^IXIC", "NASDAQ Composite", "18500"},
        {"ES=F", "E-Mini S&P 500", "6000"}, {"^GSPC", "S&P 500", "5950"}, {"^DJI", "Dow Jones Industrial Average", "43000"},
        {"KRW=X", "USD/KRW", "1380"}, {"CL=F", "Crude Oil", "72"}, {"GC=F", "Gold", "2650"}, {"SI=F", "Silver", "31"},
        {"HG=F", "Copper", "4.2"}, {"^TNX", "CBOE Interest Rate 10 Year T No", "4.3"}};

    private PublicDataServer() {}

    static void register() {
        LocalServers.register("new.real.download.dws.co.kr", "/common/master/", PublicDataServer::master);
        LocalServers.register("m.stock.naver.com", "/api/index/", PublicDataServer::naverIndex);
        LocalServers.register("m.stock.naver.com", "/api/stock/", req -> req.path.endsWith("/integration") ? naverStockTrend(req.path.split("/")[3]) : naverStock(req.path.split("/")[3]));
        LocalServers.register("m.stock.naver.com", "/api/stocks/marketValue/", PublicDataServer::naverListing);
        LocalServers.register("polling.finance.naver.com", "/api/realtime/domestic/stock/", PublicDataServer::naverPolling);
        LocalServers.register("api.stock.naver.com", "/chart/domestic/", PublicDataServer::naverChart);
        LocalServers.register("stock.naver.com", "/api/", PublicDataServer::naverSectors);
        LocalServers.register("kind.krx.co.kr", "/corpgeneral/corpList.do", req -> kind());
        LocalServers.register("query1.finance.yahoo.com", "/v8/finance/chart/", PublicDataServer::yahoo);
        LocalServers.register("query2.finance.yahoo.com", "/v8/finance/chart/", PublicDataServer::yahoo);
        LocalServers.register("market-data.example", "/storage/v1/object/public/news-data/kis-realtime.json", req -> nightFutures());
        LocalServers.register("www.mk.co.kr", "/rss/", PublicDataServer::rss);
        LocalServers.register("updates.example", "/mobile/", PublicDataServer::update);
    }

    private static MarketState s() { return LocalServers.state(); }

    private static String num(double v, int decimals) {
        return String.format("%,." + decimals + "f", v);
    }

    /** The time of the latest trade: now during the session, else the last session's close. */
    private static ZonedDateTime tradedAt(MarketState s) throws Exception {
        ZonedDateTime now = s.now();
        LocalDate d = now.toLocalDate();
        if (s.isTradingDay(d) && !now.toLocalTime().isBefore(MarketState.OPEN) && now.toLocalTime().isBefore(MarketState.CLOSE)) return now.withNano(0);
        if (!s.isTradingDay(d) || now.toLocalTime().isBefore(MarketState.OPEN)) d = s.lastTradingDay(d.minusDays(1));
        return d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
    }

    private static String status(MarketState s) throws Exception {
        ZonedDateTime now = s.now();
        return s.isTradingDay(now.toLocalDate()) && !now.toLocalTime().isBefore(MarketState.OPEN) && now.toLocalTime().isBefore(MarketState.CLOSE) ? "OPEN" : "CLOSE";
    }

    // ---- KIS master files ----
    private static Resp master(Req req) throws Exception {
        String file = req.path.substring("/common/master/".length()).replace(".zip", "");
        StringBuilder text = new StringBuilder();
        MarketState s = s();
        if (file.equals("kospi_code.mst") || file.equals("kosdaq_code.mst")) {
            String market = file.startsWith("kospi") ? "KOSPI" : "KOSDAQ";
            int tail = market.equals("KOSPI") ? 227 : 221;
            for (MarketState.Instrument ins : s.instruments.values()) {
                if (!ins.market.equals(market)) continue;
                // A master row here holds only the code, a built ISIN-like code, the name and a
                // type marker, padded with spaces, unlike the real master files, which fill those
                // columns with many fields.
                StringBuilder row = new StringBuilder(String.format("%-9s%-12s%s", ins.code, "KR7" + ins.code + "003", ins.name)).append("ST");
                while (row.length() < String.format("%-9s%-12s%s", ins.code, "", ins.name).length() + tail) row.append(' ');
                text.append(row).append('\n');
            }
        } else if (file.equals("fo_idx_code_mts.mst") || file.equals("fo_cme_code.mst")) {
            List<String> codes = MarketState.frontCodes(s.now().toLocalDate());
            text.append("1|").append(codes.get(1)).append("|KR4").append(codes.get(1)).append("|KOSPI200 F ").append(codes.get(0).substring(2)).append('\n');
        } else {
            return Resp.text(404, "text/plain", "not found");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file));
            zip.write(text.toString().getBytes(Charset.forName("MS949")));
            zip.closeEntry();
        }
        return Resp.bytes(200, "application/zip", bytes.toByteArray());
    }

    // ---- Naver ----
    private static Resp naverIndex(Req req) throws Exception {
        String[] parts = req.path.split("/");
        String market = parts[3], kind = parts[4];
        if (!market.equals("KOSPI") && !market.equals("KOSDAQ")) return Resp.json(404, new JSONObject().put("message", "not found"));
        MarketState s = s();
        ZonedDateTime at = tradedAt(s);
        if (kind.equals("integration")) {
            LocalDate day = at.toLocalDate();
            long[] f = s.flows(market, at);
            return Resp.json(200, new JSONObject().put("itemCode", market).put("dealTrendInfo", new JSONObject().put("bizdate", day.format(YMD))
                    .put("personalValue", num(f[0] / 100.0, 0)).put("foreignValue", num(f[1] / 100.0, 0)).put("institutionalValue", num(f[2] / 100.0, 0))));
        }
        double level = s.indexAt(market, at), prev = s.indexPrevClose(market, at.toLocalDate());
        return Resp.json(200, new JSONObject().put("itemCode", market).put("stockName", market.equals("KOSPI") ? "코스피" : "코스닥")
                .put("closePrice", num(level, 2)).put("compareToPreviousClosePrice", num(level - prev, 2))
                .put("fluctuationsRatio", num((level - prev) * 100 / prev, 2)).put("localTradedAt", at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("marketStatus", status(s)));
    }

    private static JSONObject stockJson(MarketState s, String code) throws Exception {
        MarketState.Instrument ins = s.instrument(code);
        ZonedDateTime at = tradedAt(s);
        long[] bar = s.dayBar(code, at.toLocalDate(), at);
        long price = bar[3], prev = s.prevClose(code, at.toLocalDate()), tick = MarketState.tickSize(price);
        return new JSONObject().put("itemCode", code).put("stockName", ins.name).put("closePrice", num(price, 0))
                .put("compareToPreviousClosePrice", num(price - prev, 0)).put("fluctuationsRatio", num((price - prev) * 100.0 / prev, 2))
                .put("openPrice", num(bar[0], 0)).put("highPrice", num(bar[1], 0)).put("lowPrice", num(bar[2], 0))
                .put("accumulatedTradingVolume", num(bar[4], 0)).put("accumulatedTradingValue", num(bar[4] * price, 0))
                .put("askPrice", num(price + tick, 0)).put("bidPrice", num(price, 0)).put("localTradedAt", at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("marketStatus", status(s)).put("delayTime", 0).put("stockExchangeType", new JSONObject().put("name", ins.market))
                .put("currencyType", new JSONObject().put("code", "KRW"))
                .put("closePriceRaw", String.valueOf(price)).put("fluctuationsRatioRaw", String.format("%.2f", (price - prev) * 100.0 / prev))
                .put("accumulatedTradingVolumeRaw", String.valueOf(bar[4])).put("accumulatedTradingValueRaw", String.valueOf(bar[4] * price))
                .put("marketValueFullRaw", String.valueOf(ins.shares * price)).put("highPriceRaw", String.valueOf(bar[1]))
                .put("lowPriceRaw", String.valueOf(bar[2])).put("tradeStopType", "TRADING").put("tradableStatus", "tradable");
    }

    private static Resp naverStock(String code) throws Exception {
        MarketState s = s();
        if (!s.instruments.containsKey(code)) return Resp.json(404, new JSONObject().put("message", "종목이 없습니다"));
        return Resp.json(200, stockJson(s, code));
    }

    /** A stock's 52-week range from its daily closes, and five days of foreign and institutional net buying in shares. */
    private static Resp naverStockTrend(String code) throws Exception {
        MarketState s = s();
        if (!s.instruments.containsKey(code)) return Resp.json(404, new JSONObject().put("message", "종목이 없습니다"));
        LocalDate last = tradedAt(s).toLocalDate();
        long high = 0, low = Long.MAX_VALUE;
        for (LocalDate d = last.minusWeeks(52); !d.isAfter(last); d = d.plusDays(1)) {
            if (!s.isTradingDay(d)) continue;
            long c = s.close(code, d);
            high = Math.max(high, c); low = Math.min(low, c);
        }
        JSONArray trends = new JSONArray();
        LocalDate d = last;
        for (int i = 0; i < 5; i++, d = s.lastTradingDay(d.minusDays(1))) {
            double change = s.change(code, d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL));
            trends.put(new JSONObject().put("itemCode", code).put("bizdate", d.format(YMD))
                    .put("foreignerPureBuyQuant", num(change * 12_000, 0)).put("organPureBuyQuant", num(change * 5_000 - 800, 0)));
        }
        return Resp.json(200, new JSONObject().put("itemCode", code).put("totalInfos", new JSONArray()
                .put(new JSONObject().put("code", "highPriceOf52Weeks").put("value", num(high, 0)))
                .put(new JSONObject().put("code", "lowPriceOf52Weeks").put("value", num(low, 0)))).put("dealTrendInfos", trends));
    }

    private static Resp naverPolling(Req req) throws Exception {
        MarketState s = s();
        JSONArray datas = new JSONArray();
        for (String code : req.path.substring("/api/realtime/domestic/stock/".length()).split(",")) {
            if (s.instruments.containsKey(code)) datas.put(stockJson(s, code));
        }
        return Resp.json(200, new JSONObject().put("pollingInterval", 7000).put("datas", datas).put("time", s.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
    }

    private static Resp naverListing(Req req) throws Exception {
        MarketState s = s();
        String market = req.path.substring("/api/stocks/marketValue/".length());
        List<MarketState.Instrument> members = new ArrayList<>();
        for (MarketState.Instrument ins : s.instruments.values()) if (ins.market.equals(market)) members.add(ins);
        ZonedDateTime at = tradedAt(s);
        members.sort((a, b) -> Long.compare(b.shares * s.close(b.code, at.toLocalDate()), a.shares * s.close(a.code, at.toLocalDate())));
        int page = Integer.parseInt(req.query.getOrDefault("page", "1")), size = Integer.parseInt(req.query.getOrDefault("pageSize", "20"));
        JSONArray stocks = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(members.size(), page * size); i++) {
            MarketState.Instrument ins = members.get(i);
            JSONObject q = stockJson(s, ins.code);
            long price = Long.parseLong(q.getString("closePriceRaw"));
            stocks.put(new JSONObject().put("stockEndType", "stock").put("itemCode", ins.code).put("stockName", ins.name)
                    .put("closePrice", q.get("closePrice")).put("fluctuationsRatio", q.get("fluctuationsRatio"))
                    .put("accumulatedTradingVolume", q.get("accumulatedTradingVolume"))
                    .put("accumulatedTradingValue", num(Long.parseLong(q.getString("accumulatedTradingVolumeRaw")) * price / 1_000_000.0, 0))
                    .put("marketValue", num(ins.shares * price / 100_000_000.0, 0)).put("localTradedAt", q.get("localTradedAt"))
                    .put("tradeStopType", "TRADING").put("tradableStatus", "tradable").put("highPrice", q.get("highPrice")).put("lowPrice", q.get("lowPrice")));
        }
        return Resp.json(200, new JSONObject().put("totalCount", members.size()).put("stocks", stocks));
    }

    private static Resp naverChart(Req req) throws Exception {
        MarketState s = s();
        String[] parts = req.path.split("/");
        String kind = parts[3], code = parts[4];
        LocalDate from = LocalDate.parse(req.query("startDateTime").substring(0, 8), YMD), to = LocalDate.parse(req.query("endDateTime").substring(0, 8), YMD);
        ZonedDateTime now = s.now();
        JSONArray rows = new JSONArray();
        boolean index = kind.equals("index");
        if (!index && !s.instruments.containsKey(code)) return Resp.json(404, new JSONArray());
        String period = parts.length > 5 ? parts[5] : "day";
        for (LocalDate d = from; !d.isAfter(to) && !d.isAfter(now.toLocalDate()); d = d.plusDays(1)) {
            if (!s.isTradingDay(d) || d.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.OPEN)) continue;
            if (!index && period.equals("minute")) {
                minuteRows(s, code, d, now, rows);
                continue;
            }
            if (index) {
                double close = s.indexAt(code, d.equals(now.toLocalDate()) ? now : d.atTime(16, 0).atZone(MarketState.SEOUL));
                // An index day row has equal open, high, low and close, unlike the real chart,
                // which reports the day's range.
                rows.put(new JSONObject().put("localDate", d.format(YMD)).put("closePrice", close).put("openPrice", close).put("highPrice", close).put("lowPrice", close));
                continue;
            }
            long[] bar = s.dayBar(code, d, now);
            rows.put(new JSONObject().put("localDate", d.format(YMD)).put("openPrice", bar[0]).put("highPrice", bar[1]).put("lowPrice", bar[2])
                    .put("closePrice", bar[3]).put("accumulatedTradingVolume", bar[4]));
        }
        return Resp.json(200, !index && (period.equals("week") || period.equals("month")) ? periodRows(rows, period.equals("week")) : rows);
    }

    /** One day's minute rows up to now: time, prices and the day's running volume. */
    private static void minuteRows(MarketState s, String code, LocalDate d, ZonedDateTime now, JSONArray rows) throws Exception {
        long volume = 0;
        for (ZonedDateTime m = d.atTime(MarketState.OPEN).plusMinutes(1).atZone(MarketState.SEOUL); !m.toLocalTime().isAfter(MarketState.CLOSE) && !m.isAfter(now); m = m.plusMinutes(1)) {
            long open = s.priceAt(code, m.minusMinutes(1)), close = s.priceAt(code, m);
            volume += s.minuteVolume(code, m);
            rows.put(new JSONObject().put("localDateTime", m.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))).put("openPrice", open)
                    .put("highPrice", Math.max(open, close)).put("lowPrice", Math.min(open, close)).put("currentPrice", close).put("accumulatedTradingVolume", volume));
        }
    }

    /** Daily rows folded into weeks (from Monday) or months, each dated by its first trading day. */
    private static JSONArray periodRows(JSONArray days, boolean week) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject bar = null;
        LocalDate start = null;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            LocalDate d = LocalDate.parse(day.getString("localDate"), YMD);
            LocalDate key = week ? d.with(java.time.DayOfWeek.MONDAY) : d.withDayOfMonth(1);
            if (!key.equals(start)) {
                start = key;
                bar = new JSONObject(day.toString());
                out.put(bar);
                continue;
            }
            bar.put("highPrice", Math.max(bar.getLong("highPrice"), day.getLong("highPrice"))).put("lowPrice", Math.min(bar.getLong("lowPrice"), day.getLong("lowPrice")))
                    .put("closePrice", day.getLong("closePrice")).put("accumulatedTradingVolume", bar.getLong("accumulatedTradingVolume") + day.getLong("accumulatedTradingVolume"));
        }
        return out;
    }

    /** Sector change rates: the mean change of each sector's members. */
    private static Resp naverSectors(Req req) throws Exception {
        MarketState s = s();
        ZonedDateTime at = tradedAt(s);
        java.util.Map<String, double[]> sums = new java.util.LinkedHashMap<>();
        for (MarketState.Instrument ins : s.instruments.values()) {
            double[] v = sums.computeIfAbsent(ins.sector, k -> new double[2]);
            v[0] += s.change(ins.code, at); v[1]++;
        }
        JSONArray items = new JSONArray();
        List<java.util.Map.Entry<String, double[]>> sorted = new ArrayList<>(sums.entrySet());
        sorted.sort((a, b) -> Double.compare(b.getValue()[0] / b.getValue()[1], a.getValue()[0] / a.getValue()[1]));
        for (java.util.Map.Entry<String, double[]> e : sorted)
            items.put(new JSONObject().put("name", e.getKey()).put("changeRate", String.format("%+.2f%%", e.getValue()[0] / e.getValue()[1])));
        if (req.path.startsWith("/api/stockSecurity/rankings/v2/domestic/industries")) return Resp.json(200, items);
        if (req.path.startsWith("/api/domestic/market/upjong/list")) return Resp.json(200, new JSONObject().put("items", items));
        return Resp.json(404, new JSONObject());
    }

    // ---- KRX KIND listed companies (HTML table) ----
    private static Resp kind() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><table>")
                .append("<tr><th>회사명</th><th>시장구분</th><th>종목코드</th><th>업종</th></tr>");
        for (MarketState.Instrument ins : s().instruments.values()) {
            html.append("<tr><td>").append(ins.name).append("</td><td>").append(ins.market.equals("KOSPI") ? "유가" : "코스닥")
                    .append("</td><td>").append(ins.code).append("</td><td>").append(ins.sector).append("</td></tr>");
        }
        return Resp.text(200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    // ---- Yahoo chart: 5-minute closes over 5 days around a base level, moving with time ----
    private static double worldAt(double base, String symbol, long epochSecond) {
        return Math.round(base * (1 + 0.01 * Math.sin(epochSecond / 20000.0 + symbol.hashCode() % 7)) * 10000) / 10000.0;
    }

    private static Resp yahoo(Req req) throws Exception {
        String symbol = java.net.URLDecoder.decode(req.path.substring("/v8/finance/chart/".length()), StandardCharsets.UTF_8);
        for (String[] w : WORLD) {
            if (!w[0].equals(symbol)) continue;
            double base = Double.parseDouble(w[2]);
            long now = s().now().toEpochSecond() / 300 * 300;
            JSONArray times = new JSONArray(), closes = new JSONArray();
            // The series is always five days of 5-minute closes on a sine around a fixed base,
            // whatever range or interval the request names, unlike Yahoo, which honors both.
            for (long t = now - 5 * 86400L; t <= now; t += 300) { times.put(t); closes.put(worldAt(base, symbol, t)); }
            String type = symbol.endsWith("=F") ? "FUTURE" : symbol.endsWith("=X") ? "CURRENCY" : "INDEX";
            JSONObject meta = new JSONObject().put("symbol", symbol).put("instrumentType", type).put("currency", symbol.equals("KRW=X") ? "KRW" : "USD")
                    .put("shortName", w[1]).put("regularMarketTime", now).put("regularMarketPrice", worldAt(base, symbol, now))
                    .put("previousClose", worldAt(base, symbol, now - 86400L));
            JSONObject result = new JSONObject().put("meta", meta).put("timestamp", times)
                    .put("indicators", new JSONObject().put("quote", new JSONArray().put(new JSONObject().put("close", closes))));
            return Resp.json(200, new JSONObject().put("chart", new JSONObject().put("result", new JSONArray().put(result)).put("error", JSONObject.NULL)));
        }
        return Resp.json(404, new JSONObject().put("chart", new JSONObject().put("result", JSONObject.NULL)
                .put("error", new JSONObject().put("code", "Not Found").put("description", "No data found, symbol may be delisted"))));
    }

    // ---- night-futures companion JSON ----
    private static Resp nightFutures() throws Exception {
        MarketState s = s();
        ZonedDateTime now = s.now();
        String front = MarketState.frontCodes(now.toLocalDate()).get(0);
        ZonedDateTime updated = now.minusSeconds(20);
        double price = s.futuresAt(updated), prev = s.futuresAt(s.lastTradingDay(now.toLocalDate().minusDays(1)).atTime(15, 45).atZone(MarketState.SEOUL));
        JSONArray candles = new JSONArray();
        for (int i = 35; i >= 0; i--) candles.put(new JSONObject().put("close", s.futuresAt(updated.minusMinutes(i * 5L))));
        LocalDate session = now.toLocalTime().isBefore(LocalTime.of(6, 0)) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
        return Resp.json(200, new JSONObject()
                .put("ws_prices", new JSONObject().put(front, new JSONObject().put("price", price).put("change_pct", Math.round((price - prev) * 10000 / prev) / 100.0)
                        .put("updated_at", updated.toEpochSecond())))
                .put("last_session_dates", new JSONObject().put(front, session.toString()))
                .put("futures_candles", new JSONObject().put(front, candles)));
    }

    // ---- MK RSS ----
    private static Resp rss(Req req) throws Exception {
        String feed = req.path.replaceAll("/", "").replace("rss", "");
        // Only two feed numbers are served, and both list the same news items.
        if (!feed.equals("50200011") && !feed.equals("30100041")) return Resp.text(404, "text/plain", "not found");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>매일경제 ")
                .append(feed.equals("50200011") ? "증권" : "경제").append("</title>");
        for (MarketState.News n : s().news) {
            xml.append("<item><title><![CDATA[").append(n.title).append("]]></title><link>").append(n.link).append("</link><no>").append(n.id)
                    .append("</no><author>").append(n.author).append("</author><description><![CDATA[<p>").append(n.description)
                    .append("</p>]]></description><pubDate>").append(n.published.format(DateTimeFormatter.RFC_1123_DATE_TIME)).append("</pubDate></item>");
        }
        return Resp.text(200, "application/rss+xml; charset=utf-8", xml.append("</channel></rss>").toString());
    }

    // ---- update server: update.json and the APK it names ----
    private static byte[] apk(String version) {
        return ("AVS-Mobile APK " + version).getBytes(StandardCharsets.UTF_8);
    }

    private static Resp update(Req req) throws Exception {
        MarketState s = s();
        String apkPath = "/mobile/avs-mobile-" + s.latestVersion + ".apk";
        if (req.path.equals(apkPath)) return Resp.bytes(200, "application/vnd.android.package-archive", apk(s.latestVersion));
        if (!req.path.equals("/mobile/update.json")) return Resp.text(404, "text/plain", "not found");
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk(s.latestVersion))) sha.append(String.format("%02x", b));
        return Resp.json(200, new JSONObject().put("versionCode", s.latestVersionCode).put("versionName", s.latestVersion)
                .put("releaseNotes", "시세·주문 안정성 개선").put("apkUrl", "https://updates.example" + apkPath).put("sha256", sha.toString()));
    }
}
