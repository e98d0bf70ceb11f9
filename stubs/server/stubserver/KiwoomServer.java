/*
 * Kiwoom REST calls are answered from the MarketState that BrokerServers.state() returns, not from
 * a live brokerage, so quotes, charts, balances, orders and fills come only from that in-process
 * state.
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Kiwoom REST (api.kiwoom.com, mockapi.kiwoom.com): POST JSON, api-id header, cont-yn/next-key paging, return_code envelope. */
final class KiwoomServer {
    static final String BROKER = "KIWOOM";

    private KiwoomServer() {}

    static void register() {
        LocalServers.register("api.kiwoom.com", "/", KiwoomServer::handle);
        LocalServers.register("mockapi.kiwoom.com", "/", KiwoomServer::handle);
    }

    static Resp error(int code, String message) throws Exception {
        return Resp.json(200, new JSONObject().put("return_code", code).put("return_msg", message));
    }

    static JSONObject ok(String message) throws Exception { return new JSONObject().put("return_code", 0).put("return_msg", message); }

    static String signed(long value, long base) { return (value > base ? "+" : value < base ? "-" : "") + value; }

    static Resp handle(Req req) throws Exception {
        MarketState s = BrokerServers.state();
        JSONObject in = req.json();
        if (req.path.equals("/oauth2/token")) {
            if (!"client_credentials".equals(in.optString("grant_type")) || in.optString("appkey").isBlank() || in.optString("secretkey").isBlank())
                return error(3, "[8001:입력값 오류] appkey, secretkey를 확인하세요");
            return Resp.json(200, ok("정상적으로 처리되었습니다").put("token", s.issueToken(BROKER, in.optString("appkey")))
                    .put("token_type", "bearer").put("expires_dt", s.now().plusHours(24).format(BrokerServers.STAMP)));
        }
        String key = BrokerServers.appKey(BROKER, req.header("authorization"));
        if (key == null) return error(3, "[8005:인증실패] 토큰이 유효하지 않습니다");
        String api = req.header("api-id");
        try {
            switch (api) {
                case "ka10001": return quote(in);
                case "ka10080": return chart(in, "min", Integer.parseInt(in.optString("tic_scope", "1")), "stk_min_pole_chart_qry", "cntr_tm");
                case "ka10081": return chart(in, "day", 1, "stk_dt_pole_chart_qry", "dt");
                case "ka10082": return chart(in, "week", 1, "stk_stk_pole_chart_qry", "dt");
                case "ka10083": return chart(in, "month", 1, "stk_mth_pole_chart_qry", "dt");
                case "ka10030": return ranking();
                case "kt00011": {
                    long power = s.buyingPower(s.account(BROKER, key)), price = Long.parseLong(in.optString("uv"));
                    return Resp.json(200, ok("조회가 완료되었습니다").put("min_ord_alow_amt", String.valueOf(power)).put("min_ord_alowq", String.valueOf(power / price)));
                }
                case "kt00018": return balance(s.account(BROKER, key));
                case "ka10073": return realized(req, key, in);
                case "kt00007": return dayOrders(req, key, in);
                case "ka10075": return open(req, key);
                case "kt10000": case "kt10001": {
                    boolean market = "3".equals(in.optString("trde_tp"));
                    MarketState.Order o = s.place(BROKER, key, in.optString("stk_cd"), "kt10000".equals(api) ? "BUY" : "SELL",
                            market ? "MARKET" : "LIMIT", Long.parseLong(in.optString("ord_qty")),
                            market ? 0 : Long.parseLong(in.optString("ord_uv")), in.optString("dmst_stex_tp", "KRX"));
                    return Resp.json(200, ok("kt10000".equals(api) ? "매수주문이 완료되었습니다" : "매도주문이 완료되었습니다")
                            .put("ord_no", o.no).put("dmst_stex_tp", o.exchange));
                }
                case "kt10003": {
                    String original = in.optString("orig_ord_no");
                    long qty = Long.parseLong(in.optString("cncl_qty", "0"));
                    for (MarketState.Order o : BrokerServers.openOrders(BROKER, key))
                        if (o.no.equals(original) && qty != 0 && qty != o.remaining()) return error(20, "[2000:취소수량 오류] 미체결 수량과 다릅니다");
                    MarketState.Order c = s.cancel(BROKER, key, original);
                    return Resp.json(200, ok("취소주문이 완료되었습니다").put("ord_no", c.no).put("base_orig_ord_no", original).put("cncl_qty", String.valueOf(c.qty)));
                }
                default: return error(2, "[1511:필수입력 값] api-id를 확인하세요: " + api);
            }
        } catch (IllegalArgumentException e) {
            return error(20, "[2000:주문 오류] " + e.getMessage());
        }
    }

    static Resp quote(JSONObject in) throws Exception {
        MarketState s = BrokerServers.state();
        String code = in.optString("stk_cd").replaceAll("_(NX|AL)$", "");
        MarketState.Instrument ins = s.instrument(code);
        long prev = s.prevClose(code, BrokerServers.today()), price = s.price(code);
        long[] bar = s.dayBar(code, s.lastTradingDay(BrokerServers.today()), s.now());
        return Resp.json(200, ok("정상적으로 처리되었습니다").put("stk_cd", in.optString("stk_cd")).put("stk_nm", ins.name)
                .put("cur_prc", signed(price, prev)).put("base_pric", String.valueOf(prev))
                .put("upl_pric", String.valueOf(s.upperLimit(code, BrokerServers.today())))
                .put("flu_rt", (price >= prev ? "+" : "") + s.change(code, s.now()))
                .put("high_pric", signed(bar[1], prev)).put("low_pric", signed(bar[2], prev)).put("open_pric", signed(bar[0], prev)));
    }

    static Resp chart(JSONObject in, String unit, int span, String field, String stamp) throws Exception {
        JSONArray rows = new JSONArray();
        for (Object[] c : BrokerServers.candles(in.optString("stk_cd"), unit, span, "min".equals(unit) ? 400 : "month".equals(unit) ? 130 : 300))
            rows.put(new JSONObject().put(stamp, c[0]).put("open_pric", String.valueOf(c[1])).put("high_pric", String.valueOf(c[2]))
                    .put("low_pric", String.valueOf(c[3])).put("cur_prc", String.valueOf(c[4])).put("trde_qty", String.valueOf(c[5])));
        return Resp.json(200, ok("정상적으로 처리되었습니다").put("stk_cd", in.optString("stk_cd")).put(field, rows));
    }

    static Resp ranking() throws Exception {
        MarketState s = BrokerServers.state();
        List<JSONObject> rows = new ArrayList<>();
        for (MarketState.Instrument ins : s.instruments.values()) {
            if (rows.size() >= 40) break;
            long[] bar = s.dayBar(ins.code, s.lastTradingDay(BrokerServers.today()), s.now());
            rows.add(new JSONObject().put("stk_cd", ins.code).put("stk_nm", ins.name).put("cur_prc", String.valueOf(bar[3]))
                    .put("flu_rt", String.valueOf(s.change(ins.code, s.now()))).put("trde_qty", bar[4]).put("trde_amt", bar[4] * bar[3] / 1_000_000));
        }
        rows.sort((a, b) -> Long.compare(b.optLong("trde_qty"), a.optLong("trde_qty")));
        return Resp.json(200, ok("정상적으로 처리되었습니다").put("tdy_trde_qty_upper", new JSONArray(rows)));
    }

    static Resp balance(MarketState.Account a) throws Exception {
        long[] sums = new long[2];
        JSONArray rows = BrokerServers.holdings(a, sums, (code, name, qty, price, avgPrice, buy) -> new JSONObject().put("stk_cd", "A" + code).put("stk_nm", name)
                .put("rmnd_qty", String.valueOf(qty)).put("cur_prc", String.valueOf(price)).put("pur_amt", String.valueOf(buy))
                .put("evlt_amt", String.valueOf(price * qty)).put("evltv_prft", String.valueOf(price * qty - buy))
                .put("prft_rt", String.valueOf(BrokerServers.rate(price * qty - buy, buy))));
        long cost = sums[0], value = sums[1];
        return Resp.json(200, ok("조회가 완료되었습니다").put("tot_pur_amt", String.valueOf(cost)).put("tot_evlt_amt", String.valueOf(value))
                .put("tot_evlt_pl", String.valueOf(value - cost)).put("tot_prft_rt", String.valueOf(BrokerServers.rate(value - cost, cost)))
                .put("prsm_dpst_aset_amt", String.valueOf(a.cash + value)).put("acnt_evlt_remn_indv_tot", rows));
    }

    static Resp paged(Req req, JSONObject body, String field, List<JSONObject> all, int size) throws Exception {
        String[] p = BrokerServers.page(all.size(), "Y".equals(req.header("cont-yn")) ? req.header("next-key") : "", size);
        JSONArray rows = new JSONArray();
        for (int i = Integer.parseInt(p[0]); i < Integer.parseInt(p[1]); i++) rows.put(all.get(i));
        return Resp.json(200, body.put(field, rows)).header("cont-yn", p[2].isEmpty() ? "N" : "Y").header("next-key", p[2]);
    }

    static Resp realized(Req req, String key, JSONObject in) throws Exception {
        MarketState s = BrokerServers.state();
        List<JSONObject> rows = new ArrayList<>();
        for (MarketState.Fill f : BrokerServers.fills(BROKER, key, BrokerServers.date(in.optString("strt_dt")), BrokerServers.date(in.optString("end_dt")))) {
            if (!"SELL".equals(f.order.side)) continue;
            long qty = 0, amount = 0;
            for (MarketState.Fill b : BrokerServers.fills(BROKER, key, LocalDate.MIN, f.time.toLocalDate()))
                if ("BUY".equals(b.order.side) && b.order.code.equals(f.order.code) && b.time.isBefore(f.time)) { qty += b.qty; amount += b.qty * b.price; }
            rows.add(new JSONObject().put("dt", f.time.format(BrokerServers.YMD)).put("stk_cd", f.order.code).put("stk_nm", s.instrument(f.order.code).name)
                    .put("cntr_qty", String.valueOf(f.qty)).put("buy_uv", String.valueOf(qty == 0 ? 0 : amount / qty)).put("cntr_pric", String.valueOf(f.price)));
        }
        return paged(req, ok("조회가 완료되었습니다"), "dt_stk_rlzt_pl", rows, 20);
    }

    static Resp dayOrders(Req req, String key, JSONObject in) throws Exception {
        MarketState s = BrokerServers.state();
        LocalDate day = BrokerServers.date(in.optString("ord_dt"));
        List<JSONObject> rows = new ArrayList<>();
        for (MarketState.Order o : s.orders(BROKER, key, day, day)) {
            if (o.cancelOrder) continue;
            rows.add(new JSONObject().put("ord_no", o.no).put("stk_cd", "A" + o.code).put("stk_nm", s.instrument(o.code).name)
                    .put("io_tp_nm", "BUY".equals(o.side) ? "현금매수" : "현금매도").put("ord_qty", String.valueOf(o.qty))
                    .put("cntr_qty", String.valueOf(o.filled)).put("cntr_uv", String.valueOf(o.avgFillPrice()))
                    .put("ord_tm", o.time.format(BrokerServers.HMS)).put("ord_remnq", String.valueOf(o.remaining())));
        }
        return paged(req, ok("조회가 완료되었습니다"), "acnt_ord_cntr_prps_dtl", rows, 20);
    }

    static Resp open(Req req, String key) throws Exception {
        MarketState s = BrokerServers.state();
        List<JSONObject> rows = new ArrayList<>();
        for (MarketState.Order o : BrokerServers.openOrders(BROKER, key))
            rows.add(new JSONObject().put("ord_no", o.no).put("stk_cd", o.code).put("stk_nm", s.instrument(o.code).name)
                    .put("io_tp_nm", "BUY".equals(o.side) ? "+매수" : "-매도").put("stex_tp", "NXT".equals(o.exchange) ? "2" : "1")
                    .put("orig_ord_no", "0000000").put("ord_qty", String.valueOf(o.qty)).put("oso_qty", String.valueOf(o.remaining()))
                    .put("ord_pric", String.valueOf(o.price)).put("tm", o.time.format(BrokerServers.HMS)));
        return paged(req, ok("조회가 완료되었습니다"), "oso", rows, 20);
    }
}
