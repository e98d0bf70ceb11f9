/*
 * Serves REST calls for both the real and the paper host from one shared MarketState. Token and
 * approval-key requests only need non-empty key fields. Every other call needs a valid bearer
 * token whose issuing app key equals the appkey header. Paths are routed by their suffix, with
 * futures paths prefixed "fo/", to builders that read the market model and return JSON with rt_cd,
 * msg_cd and msg1. Balance and order history are paged 20 rows at a time, using CTX_AREA_NK100 as
 * a row offset and tr_cont M or D to mark whether more follows.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/** KIS Open API (real and paper hosts): token, approval key, quotations, account, orders and futures. */
final class KisServer {
    private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE, HMS = DateTimeFormatter.ofPattern("HHmmss");
    private static final int PAGE = 20;

    private KisServer() {}

    static void register() {
        for (String host : new String[]{"openapi.koreainvestment.com", "openapivts.koreainvestment.com"}) {
            LocalServers.register(host, "/", KisServer::handle);
        }
    }

    private static Resp handle(Req req) throws Exception {
        MarketState s = LocalServers.state();
        if (req.path.equals("/oauth2/tokenP")) {
            JSONObject b = req.json();
            if (b.optString("appkey").isEmpty() || b.optString("appsecret").isEmpty())
                return Resp.json(403, new JSONObject().put("error_code", "EGW00103").put("error_description", "유효하지 않은 AppKey입니다."));
            return Resp.json(200, new JSONObject().put("access_token", s.issueToken("KIS", b.getString("appkey"))).put("token_type", "Bearer")
                    .put("expires_in", 86400).put("access_token_token_expired", s.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        }
        if (req.path.equals("/oauth2/Approval")) {
            JSONObject b = req.json();
            if (b.optString("appkey").isEmpty() || b.optString("secretkey").isEmpty()) return error(403, "EGW00103", "유효하지 않은 AppKey입니다.");
            return Resp.json(200, new JSONObject().put("approval_key", s.issueToken("KIS-WS", b.getString("appkey"))));
        }
        String token = req.header("authorization").replaceFirst("(?i)^Bearer ", "");
        if (!s.validToken(token) || !req.header("appkey").equals(s.tokens.get(token))) return error(500, "EGW00123", "기간이 만료된 token 입니다.");
        switch (req.path.replaceFirst("^/uapi/domestic-stock/v1/", "").replaceFirst("^/uapi/domestic-futureoption/v1/", "fo/")) {
            case "quotations/inquire-price": return quote(s, req.query("FID_INPUT_ISCD"));
            case "quotations/inquire-time-itemchartprice": return minuteChart(s, req);
            case "quotations/inquire-daily-itemchartprice": return dailyChart(s, req);
            case "quotations/inquire-index-price": return indexPrice(s, req.query("FID_INPUT_ISCD"));
            case "quotations/inquire-investor-time-by-market": return flows(s, market(req.query("FID_INPUT_ISCD_2")), s.now(), "");
            case "quotations/inquire-investor-daily-by-market": return investorDaily(s, req);
            case "quotations/inquire-time-indexchartprice": return indexMinutes(s, req.query("FID_INPUT_ISCD"));
            case "quotations/chk-holiday": return holidays(s, LocalDate.parse(req.query("BASS_DT"), YMD));
            case "trading/inquire-balance": return balance(s, req);
            case "trading/inquire-psbl-order": return buyingPower(s, req);
            case "trading/inquire-daily-ccld": return orders(s, req);
            case "trading/order-cash": return order(s, req);
            case "trading/order-rvsecncl": return cancel(s, req);
            case "fo/quotations/inquire-price": return futuresQuote(s, req.query("FID_INPUT_ISCD"));
            case "fo/quotations/inquire-daily-fuopchartprice": return futuresDaily(s, req);
            case "fo/quotations/inquire-time-fuopchartprice": return futuresMinutes(s, req);
            default: return error(404, "OPSQ0002", "없는 서비스 코드 입니다");
        }
    }

    static Resp error(int status, String code, String message) throws Exception {
        return Resp.json(status, new JSONObject().put("rt_cd", "1").put("msg_cd", code).put("msg1", message));
    }

    private static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("rt_cd", "0").put("msg_cd", "MCA00000").put("msg1", message);
    }

    private static String market(String indexCode) { return "1001".equals(indexCode) ? "KOSDAQ" : "KOSPI"; }

    private static String accountKey(Req req, JSONObject body) throws Exception {
        return body.optString("CANO", req.query("CANO")) + "-" + body.optString("ACNT_PRDT_CD", req.query("ACNT_PRDT_CD"));
    }

    private static Resp quote(MarketState s, String code) throws Exception {
        if (!s.instruments.containsKey(code)) return error(200, "APBK1680", "종목코드를 확인하세요");
        MarketState.Instrument ins = s.instrument(code);
        ZonedDateTime now = s.now();
        LocalDate day = s.lastTradingDay(now.toLocalDate());
        long[] bar = s.dayBar(code, day, now);
        long price = s.price(code), prev = s.prevClose(code, now.toLocalDate());
        JSONObject out = new JSONObject().put("stck_prpr", String.valueOf(price)).put("prdy_vrss", String.valueOf(price - prev))
                .put("prdy_ctrt", String.format("%.2f", (price - prev) * 100.0 / prev)).put("stck_oprc", String.valueOf(bar[0]))
                .put("stck_hgpr", String.valueOf(bar[1])).put("stck_lwpr", String.valueOf(bar[2])).put("acml_vol", String.valueOf(bar[4]))
                .put("acml_tr_pbmn", String.valueOf(bar[4] * price)).put("stck_mxpr", String.valueOf(s.upperLimit(code, now.toLocalDate())))
                .put("stck_llam", String.valueOf(MarketState.tick(prev * 0.7))).put("stck_sdpr", String.valueOf(prev))
                .put("hts_avls", String.valueOf(ins.shares * price / 100_000_000L)).put("bstp_kor_isnm", ins.sector);
        return Resp.json(200, ok("정상처리 되었습니다.").put("output", out));
    }

    /** 30 one-minute bars at or before the cursor time, of today's session or the last one. */
    private static Resp minuteChart(MarketState s, Req req) throws Exception {
        String code = req.query("FID_INPUT_ISCD");
        if (!s.instruments.containsKey(code)) return error(200, "APBK1680", "종목코드를 확인하세요");
        ZonedDateTime now = s.now();
        LocalDate day = s.lastTradingDay(now.toLocalDate());
        if (day.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.OPEN)) day = s.lastTradingDay(day.minusDays(1));
        LocalTime cursor = LocalTime.parse(req.query("FID_INPUT_HOUR_1"), HMS).withSecond(0);
        if (day.equals(now.toLocalDate()) && cursor.isAfter(now.toLocalTime())) cursor = now.toLocalTime().withSecond(0).withNano(0);
        if (cursor.isAfter(MarketState.CLOSE)) cursor = MarketState.CLOSE;
        JSONArray rows = new JSONArray();
        for (LocalTime t = cursor; rows.length() < 30 && t.isAfter(MarketState.OPEN); t = t.minusMinutes(1)) {
            ZonedDateTime at = day.atTime(t).atZone(MarketState.SEOUL);
            long close = s.priceAt(code, at), open = s.priceAt(code, at.minusMinutes(1)), vol = s.minuteVolume(code, at);
            rows.put(new JSONObject().put("stck_bsop_date", day.format(YMD)).put("stck_cntg_hour", t.format(HMS))
                    .put("stck_prpr", String.valueOf(close)).put("stck_oprc", String.valueOf(open))
                    .put("stck_hgpr", String.valueOf(Math.max(open, close))).put("stck_lwpr", String.valueOf(Math.min(open, close)))
                    .put("cntg_vol", String.valueOf(vol)).put("acml_tr_pbmn", String.valueOf(vol * close)));
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output1", new JSONObject().put("stck_prpr", String.valueOf(s.price(code)))
                .put("hts_kor_isnm", s.instrument(code).name)).put("output2", rows));
    }

    /** Daily, weekly or monthly bars between the two dates, newest first, at most 100. */
    private static Resp dailyChart(MarketState s, Req req) throws Exception {
        String code = req.query("FID_INPUT_ISCD");
        if (!s.instruments.containsKey(code)) return error(200, "APBK1680", "종목코드를 확인하세요");
        ZonedDateTime now = s.now();
        LocalDate from = LocalDate.parse(req.query("FID_INPUT_DATE_1"), YMD), to = LocalDate.parse(req.query("FID_INPUT_DATE_2"), YMD);
        if (to.isAfter(now.toLocalDate())) to = now.toLocalDate();
        if (to.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.OPEN)) to = to.minusDays(1);
        String period = req.query("FID_PERIOD_DIV_CODE");
        TreeMap<LocalDate, long[]> bars = new TreeMap<>();
        int periods = 0;
        for (LocalDate d = to; !d.isBefore(from) && periods <= 100; d = d.minusDays(1)) {
            if (!s.isTradingDay(d)) continue;
            LocalDate key = "W".equals(period) ? d.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
                    : "M".equals(period) ? d.withDayOfMonth(1) : d;
            long[] day = s.dayBar(code, d, now);
            long[] agg = bars.get(key);
            if (agg == null) { bars.put(key, new long[]{day[0], day[1], day[2], day[3], day[4], d.toEpochDay()}); periods++; continue; }
            agg[0] = day[0]; agg[1] = Math.max(agg[1], day[1]); agg[2] = Math.min(agg[2], day[2]); agg[4] += day[4];
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<LocalDate, long[]> e : bars.descendingMap().entrySet()) {
            if (rows.length() >= 100) break;
            long[] b = e.getValue();
            rows.put(new JSONObject().put("stck_bsop_date", LocalDate.ofEpochDay(b[5]).format(YMD)).put("stck_oprc", String.valueOf(b[0]))
                    .put("stck_hgpr", String.valueOf(b[1])).put("stck_lwpr", String.valueOf(b[2])).put("stck_clpr", String.valueOf(b[3]))
                    .put("acml_vol", String.valueOf(b[4])).put("acml_tr_pbmn", String.valueOf(b[4] * b[3])));
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output1", new JSONObject().put("hts_kor_isnm", s.instrument(code).name)).put("output2", rows));
    }

    private static Resp indexPrice(MarketState s, String indexCode) throws Exception {
        if (!"0001".equals(indexCode) && !"1001".equals(indexCode)) return error(200, "OPSQ0001", "조회할 자료가 없습니다");
        ZonedDateTime now = s.now();
        double level = s.indexAt(market(indexCode), now), prev = s.indexPrevClose(market(indexCode), now.toLocalDate());
        return Resp.json(200, ok("정상처리 되었습니다.").put("output", new JSONObject().put("bstp_nmix_prpr", String.format("%.2f", level))
                .put("bstp_nmix_prdy_vrss", String.format("%.2f", level - prev)).put("bstp_nmix_prdy_ctrt", String.format("%.2f", (level - prev) * 100 / prev))));
    }

    private static Resp flows(MarketState s, String market, ZonedDateTime at, String date) throws Exception {
        long[] f = s.flows(market, at);
        JSONObject row = new JSONObject().put("prsn_ntby_tr_pbmn", String.valueOf(f[0])).put("frgn_ntby_tr_pbmn", String.valueOf(f[1]))
                .put("orgn_ntby_tr_pbmn", String.valueOf(f[2]));
        if (!date.isEmpty()) row.put("stck_bsop_date", date);
        return Resp.json(200, ok("정상처리 되었습니다.").put("output", new JSONArray().put(row)));
    }

    private static Resp investorDaily(MarketState s, Req req) throws Exception {
        LocalDate d = LocalDate.parse(req.query("FID_INPUT_DATE_1"), YMD);
        ZonedDateTime now = s.now();
        if (!s.isTradingDay(d) || d.isAfter(now.toLocalDate()) || d.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.OPEN))
            return Resp.json(200, ok("조회할 자료가 없습니다").put("output", new JSONArray()));
        ZonedDateTime at = d.equals(now.toLocalDate()) ? now : d.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
        return flows(s, market(req.query("FID_INPUT_ISCD")), at, d.format(YMD));
    }

    private static Resp indexMinutes(MarketState s, String indexCode) throws Exception {
        ZonedDateTime now = s.now();
        LocalDate day = s.lastTradingDay(now.toLocalDate());
        ZonedDateTime t = day.equals(now.toLocalDate()) && now.toLocalTime().isBefore(MarketState.CLOSE) ? now : day.atTime(MarketState.CLOSE).atZone(MarketState.SEOUL);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 60 && t.toLocalTime().isAfter(MarketState.OPEN); i++, t = t.minusMinutes(1)) {
            rows.put(new JSONObject().put("stck_bsop_date", t.toLocalDate().format(YMD)).put("stck_cntg_hour", t.format(HMS))
                    .put("bstp_nmix_prpr", String.format("%.2f", s.indexAt(market(indexCode), t))));
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output2", rows));
    }

    private static Resp holidays(MarketState s, LocalDate from) throws Exception {
        JSONArray rows = new JSONArray();
        for (LocalDate d = from; rows.length() < 20; d = d.plusDays(1)) {
            // All four day flags share one value in this stub. The real service reports business
            // day, trading day, open day and settlement day separately, and they can differ on the
            // same date.
            String yn = s.isTradingDay(d) ? "Y" : "N";
            rows.put(new JSONObject().put("bass_dt", d.format(YMD)).put("wday_dvsn_cd", String.format("%02d", d.getDayOfWeek().getValue() % 7 + 1))
                    .put("bzdy_yn", yn).put("tr_day_yn", yn).put("opnd_yn", yn).put("sttl_day_yn", yn));
        }
        return Resp.json(200, ok("조회가 완료되었습니다.").put("output", rows).put("ctx_area_nk", "").put("ctx_area_fk", ""));
    }

    private static Resp balance(MarketState s, Req req) throws Exception {
        MarketState.Account a;
        List<JSONObject> rows = new ArrayList<>();
        long buy = 0, value = 0;
        synchronized (s) {
            s.match();
            a = s.account("KIS", accountKey(req, new JSONObject()));
            for (Map.Entry<String, MarketState.Holding> e : a.holdings.entrySet()) {
                long price = s.price(e.getKey()), qty = e.getValue().qty, cost = Math.round(e.getValue().avgPrice * qty);
                buy += cost; value += price * qty;
                rows.add(new JSONObject().put("pdno", e.getKey()).put("prdt_name", s.instrument(e.getKey()).name).put("hldg_qty", String.valueOf(qty))
                        .put("ord_psbl_qty", String.valueOf(qty)).put("pchs_avg_pric", String.format("%.4f", e.getValue().avgPrice))
                        .put("pchs_amt", String.valueOf(cost)).put("prpr", String.valueOf(price)).put("evlu_amt", String.valueOf(price * qty))
                        .put("evlu_pfls_amt", String.valueOf(price * qty - cost)).put("evlu_pfls_rt", String.format("%.2f", (price * qty - cost) * 100.0 / cost)));
            }
        }
        int start = req.query("CTX_AREA_NK100").isEmpty() ? 0 : Integer.parseInt(req.query("CTX_AREA_NK100").trim());
        int end = Math.min(rows.size(), start + PAGE);
        JSONObject summary = new JSONObject().put("dnca_tot_amt", String.valueOf(a.cash)).put("prvs_rcdl_excc_amt", String.valueOf(a.cash))
                .put("scts_evlu_amt", String.valueOf(value)).put("tot_evlu_amt", String.valueOf(a.cash + value))
                .put("pchs_amt_smtl_amt", String.valueOf(buy)).put("evlu_amt_smtl_amt", String.valueOf(value))
                .put("evlu_pfls_smtl_amt", String.valueOf(value - buy)).put("asst_icdc_erng_rt", String.format("%.4f", buy == 0 ? 0.0 : (value - buy) * 100.0 / buy));
        JSONObject body = ok("조회가 완료되었습니다.").put("output1", new JSONArray(rows.subList(start, end))).put("output2", new JSONArray().put(summary))
                .put("ctx_area_fk100", accountKey(req, new JSONObject())).put("ctx_area_nk100", end < rows.size() ? String.valueOf(end) : "");
        return Resp.json(200, body).header("tr_cont", end < rows.size() ? "M" : "D");
    }

    private static Resp buyingPower(MarketState s, Req req) throws Exception {
        long price = Long.parseLong(req.query("ORD_UNPR"));
        if (price <= 0) return error(200, "APBK0915", "주문단가를 확인하세요");
        long power = s.buyingPower(s.account("KIS", accountKey(req, new JSONObject())));
        return Resp.json(200, ok("정상처리 되었습니다.").put("output", new JSONObject().put("ord_psbl_cash", String.valueOf(power))
                .put("nrcvb_buy_amt", String.valueOf(power)).put("nrcvb_buy_qty", String.valueOf(power / price))
                .put("max_buy_amt", String.valueOf(power)).put("max_buy_qty", String.valueOf(power / price)).put("psbl_qty_calc_unpr", String.valueOf(price))));
    }

    private static Resp orders(MarketState s, Req req) throws Exception {
        List<MarketState.Order> list = s.orders("KIS", accountKey(req, new JSONObject()), LocalDate.parse(req.query("INQR_STRT_DT"), YMD),
                LocalDate.parse(req.query("INQR_END_DT"), YMD));
        int start = req.query("CTX_AREA_NK100").isEmpty() ? 0 : Integer.parseInt(req.query("CTX_AREA_NK100").trim());
        int end = Math.min(list.size(), start + PAGE);
        JSONArray rows = new JSONArray();
        synchronized (s) {
            for (MarketState.Order o : list.subList(start, end)) {
                boolean sell = "SELL".equals(o.side);
                rows.put(new JSONObject().put("ord_dt", o.time.toLocalDate().format(YMD)).put("ord_gno_brno", o.branch).put("odno", odno(o.no))
                        .put("orgn_odno", o.originalNo.isEmpty() ? "" : odno(o.originalNo)).put("ord_dvsn_cd", "MARKET".equals(o.type) ? "01" : "00")
                        .put("sll_buy_dvsn_cd", sell ? "01" : "02").put("sll_buy_dvsn_cd_name", (o.cancelOrder ? "취소" : "") + (sell ? "현금매도" : "현금매수"))
                        .put("pdno", o.code).put("prdt_name", s.instrument(o.code).name).put("ord_qty", String.valueOf(o.qty))
                        .put("ord_unpr", String.valueOf(o.price)).put("ord_tmd", o.time.format(HMS))
                        .put("tot_ccld_qty", String.valueOf(o.cancelOrder ? 0 : o.filled)).put("tot_ccld_amt", String.valueOf(o.filledAmount))
                        .put("avg_prvs", String.valueOf(o.avgFillPrice())).put("cncl_yn", o.cancelOrder ? "Y" : "N")
                        .put("rmn_qty", String.valueOf(o.cancelOrder ? 0 : o.remaining())).put("rjct_qty", String.valueOf(o.rejected))
                        .put("cncl_cfrm_qty", String.valueOf(o.cancelOrder ? o.qty : 0)).put("excg_id_dvsn_cd", o.exchange));
            }
        }
        JSONObject body = ok("조회가 완료되었습니다.").put("output1", rows).put("ctx_area_fk100", accountKey(req, new JSONObject()))
                .put("ctx_area_nk100", end < list.size() ? String.valueOf(end) : "");
        return Resp.json(200, body).header("tr_cont", end < list.size() ? "M" : "D");
    }

    private static String odno(String no) { return String.format("%010d", Long.parseLong(no)); }

    private static Resp order(MarketState s, Req req) throws Exception {
        JSONObject b = req.json();
        String trId = req.header("tr_id");
        String side = trId.endsWith("0012U") || trId.endsWith("0802U") ? "BUY" : trId.endsWith("0011U") || trId.endsWith("0801U") ? "SELL" : "";
        if (side.isEmpty()) return error(500, "OPSQ0002", "없는 서비스 코드 입니다");
        String division = b.optString("ORD_DVSN");
        try {
            MarketState.Order o = s.place("KIS", accountKey(req, b), b.optString("PDNO"), side, "01".equals(division) ? "MARKET" : "LIMIT",
                    Long.parseLong(b.optString("ORD_QTY", "0")), Long.parseLong(b.optString("ORD_UNPR", "0")), b.optString("EXCG_ID_DVSN_CD", "KRX"));
            if (s.loseNextOrderAnswer) {
                s.loseNextOrderAnswer = false;
                return Resp.json(504, new JSONObject());
            }
            return Resp.json(200, ok("주문 전송 완료 되었습니다.").put("msg_cd", "APBK0013").put("output", new JSONObject()
                    .put("KRX_FWDG_ORD_ORGNO", o.branch).put("ODNO", odno(o.no)).put("ORD_TMD", o.time.format(HMS))));
        } catch (IllegalArgumentException e) {
            return error(200, "APBK0919", e.getMessage());
        }
    }

    private static Resp cancel(MarketState s, Req req) throws Exception {
        JSONObject b = req.json();
        // Only cancellation (code 02) is accepted here. The real service also takes 01 to modify
        // the price or quantity of an open order.
        if (!"02".equals(b.optString("RVSE_CNCL_DVSN_CD"))) return error(200, "APBK1748", "정정 주문은 지원하지 않습니다");
        try {
            MarketState.Order c = s.cancel("KIS", accountKey(req, b), String.valueOf(Long.parseLong(b.optString("ORGN_ODNO", "0"))));
            return Resp.json(200, ok("주문 전송 완료 되었습니다.").put("msg_cd", "APBK0013").put("output", new JSONObject()
                    .put("KRX_FWDG_ORD_ORGNO", c.branch).put("ODNO", odno(c.no)).put("ORD_TMD", c.time.format(HMS))));
        } catch (IllegalArgumentException e) {
            return error(200, "APBK0917", e.getMessage());
        }
    }

    // ---- futures ----
    private static boolean isFront(MarketState s, String code) {
        return MarketState.frontCodes(s.now().toLocalDate()).contains(code);
    }

    private static Resp futuresQuote(MarketState s, String code) throws Exception {
        JSONObject out = new JSONObject().put("futs_shrn_iscd", code).put("futs_prpr", "").put("futs_prdy_ctrt", "");
        if (isFront(s, code)) {
            ZonedDateTime now = s.now();
            double price = s.futuresAt(now), prev = s.futuresAt(s.lastTradingDay(now.toLocalDate().minusDays(1)).atTime(15, 45).atZone(MarketState.SEOUL));
            out.put("hts_kor_isnm", "KOSPI200 F " + code).put("futs_prpr", String.format("%.2f", price))
                    .put("futs_prdy_vrss", String.format("%.2f", price - prev)).put("futs_prdy_ctrt", String.format("%.2f", (price - prev) * 100 / prev));
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output1", out));
    }

    /** Daily closes of the day session (F, 15:45) or the night session (CM, 06:00 next morning), newest first. */
    private static Resp futuresDaily(MarketState s, Req req) throws Exception {
        String code = req.query("FID_INPUT_ISCD");
        JSONArray rows = new JSONArray();
        if (isFront(s, code)) {
            boolean night = "CM".equals(req.query("FID_COND_MRKT_DIV_CODE"));
            ZonedDateTime now = s.now();
            LocalDate from = LocalDate.parse(req.query("FID_INPUT_DATE_1"), YMD);
            for (LocalDate d = LocalDate.parse(req.query("FID_INPUT_DATE_2"), YMD); !d.isBefore(from); d = d.minusDays(1)) {
                ZonedDateTime close = night ? d.plusDays(1).atTime(6, 0).atZone(MarketState.SEOUL) : d.atTime(15, 45).atZone(MarketState.SEOUL);
                if (!s.isTradingDay(d) || close.isAfter(now)) continue;
                rows.put(new JSONObject().put("stck_bsop_date", d.format(YMD)).put("futs_prpr", String.format("%.2f", s.futuresAt(close)))
                        .put("futs_oprc", String.format("%.2f", s.futuresAt(close.minusHours(6)))));
            }
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output1", new JSONObject().put("futs_shrn_iscd", code)).put("output2", rows));
    }

    /** Minute prices of the day session up to the requested time, newest first. */
    private static Resp futuresMinutes(MarketState s, Req req) throws Exception {
        String code = req.query("FID_INPUT_ISCD");
        JSONArray rows = new JSONArray();
        if (isFront(s, code)) {
            LocalDate d = LocalDate.parse(req.query("FID_INPUT_DATE_1"), YMD);
            ZonedDateTime t = d.atTime(LocalTime.parse(req.query("FID_INPUT_HOUR_1"), HMS).withSecond(0)).atZone(MarketState.SEOUL);
            if (t.isAfter(s.now())) t = s.now().withSecond(0).withNano(0);
            if (t.toLocalTime().isAfter(LocalTime.of(15, 45))) t = t.with(LocalTime.of(15, 45));
            for (; s.isTradingDay(t.toLocalDate()) && rows.length() < 102 && !t.toLocalTime().isBefore(LocalTime.of(8, 45)); t = t.minusMinutes(1)) {
                rows.put(new JSONObject().put("stck_bsop_date", t.toLocalDate().format(YMD)).put("stck_cntg_hour", t.format(HMS))
                        .put("futs_prpr", String.format("%.2f", s.futuresAt(t))));
            }
        }
        return Resp.json(200, ok("정상처리 되었습니다.").put("output1", new JSONObject().put("futs_shrn_iscd", code)).put("output2", rows));
    }
}
