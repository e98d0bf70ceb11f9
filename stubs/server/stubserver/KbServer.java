/*
 * Answers a simulated broker's REST calls against the shared MarketState. Every request must carry
 * both dataHeader and dataBody. The token path issues a bearer token tied to the app key, and
 * every other path needs that token's key to equal the appKey header before it goes on to buying
 * power, balance, executions, quotes, index levels, orders or cancels. Replies are wrapped in a
 * dataHeader resultCode envelope, and an IllegalArgumentException from the market becomes HTTP 200
 * with result code "500".
 */
package stubserver;

import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/** KB Securities (developer.kbsec.com:32484): POST {"dataHeader","dataBody"}, appKey header, dataHeader.resultCode envelope. */
final class KbServer {
    static final String BROKER = "KB";

    private KbServer() {}

    static void register() { LocalServers.register("developer.kbsec.com", "/", KbServer::handle); }

    static Resp reply(int status, String code, String message, JSONObject body) throws Exception {
        return Resp.json(status, new JSONObject().put("dataHeader", new JSONObject().put("resultCode", code).put("resultMessage", message))
                .put("dataBody", body));
    }

    static Resp ok(JSONObject body) throws Exception { return reply(200, "200", "정상처리", body); }

    static Resp error(int status, String code, String message) throws Exception { return reply(status, code, message, new JSONObject().put("o_msg", message)); }

    static Resp handle(Req req) throws Exception {
        MarketState s = BrokerServers.state();
        JSONObject request = req.json(), in = request.optJSONObject("dataBody");
        if (request.optJSONObject("dataHeader") == null || in == null) return error(400, "400", "dataHeader, dataBody가 필요합니다.");
        if (req.path.equals("/oauth2/token")) {
            if (!"client_credentials".equals(in.optString("grantType")) || in.optString("appKey").isBlank() || in.optString("appSecret").isBlank())
                return error(401, "401", "appKey 또는 appSecret이 유효하지 않습니다.");
            return ok(new JSONObject().put("access_token", s.issueToken(BROKER, in.optString("appKey"))).put("token_type", "Bearer").put("expires_in", 86400));
        }
        String key = BrokerServers.appKey(BROKER, req.header("Authorization"));
        if (key == null || !key.equals(req.header("appKey"))) return error(401, "401", "인증 토큰이 유효하지 않습니다.");
        MarketState.Account account = s.account(BROKER, key);
        try {
            switch (req.path) {
                case "/api/v1/ssqm1802": return ok(new JSONObject().put("is_no", in.optString("is_no")).put("pcnt100_ordr_psbl_amt", String.valueOf(s.buyingPower(account))));
                case "/api/v1/ssqm2932": return balance(account);
                case "/api/v1/ssqm2341": return executions(key, BrokerServers.date(in.optString("ordr_dt")));
                case "/api/v1/ivu10140": {
                    String code = in.optString("shrt_cd");
                    long[] bar = s.dayBar(code, s.lastTradingDay(BrokerServers.today()), s.now());
                    return ok(new JSONObject().put("Record1", new JSONArray().put(new JSONObject().put("shrt_cd", code).put("is_nm", s.instrument(code).name)
                            .put("now_prc", String.valueOf(s.price(code))).put("up_dwn_r_p2", String.valueOf(s.change(code, s.now())))
                            .put("acml_vlm", String.valueOf(bar[4])).put("tdy_hgpr", String.valueOf(bar[1])).put("tdy_lwpr", String.valueOf(bar[2]))
                            .put("ulmt_prc", String.valueOf(s.upperLimit(code, BrokerServers.today()))))));
                }
                case "/api/v1/ivsa0070": {
                    JSONArray rows = new JSONArray();
                    for (String market : new String[]{"KOSPI", "KOSDAQ"})
                        rows.put(new JSONObject().put("indx_nm", market).put("now_indx_p2", String.valueOf(s.indexAt(market, s.now())))
                                .put("up_dwn_r_p2", String.valueOf(s.changeOf(market, s.now()))));
                    return ok(new JSONObject().put("Record1", rows));
                }
                case "/api/v1/ssam1802": case "/api/v1/ssam1801": {
                    boolean market = "03".equals(in.optString("ordr_ccd"));
                    MarketState.Order o = s.place(BROKER, key, in.optString("is_cd"), "2".equals(in.optString("ordr_jb_clsf")) ? "BUY" : "SELL",
                            market ? "MARKET" : "LIMIT", Long.parseLong(in.optString("ordr_q")), market ? 0 : Long.parseLong(in.optString("ordr_uprc")),
                            "N".equals(in.optString("sor_ordr_ccd")) ? "NXT" : "KRX");
                    return ok(new JSONObject().put("ordr_no", o.no).put("ordr_tm", o.time.format(BrokerServers.HMS)).put("o_msg", "주문이 정상 접수되었습니다."));
                }
                case "/api/v1/ssam1806": {
                    MarketState.Order c = s.cancel(BROKER, key, in.optString("orgn_ordr_no"));
                    return ok(new JSONObject().put("ordr_no", c.no).put("orgn_ordr_no", c.originalNo).put("is_cd", c.code)
                            .put("crct_clsf", in.optString("crct_clsf")).put("ordr_q", "0").put("o_msg", "취소주문이 접수되었습니다."));
                }
                default: return error(404, "404", "등록되지 않은 API입니다.");
            }
        } catch (IllegalArgumentException e) {
            return reply(200, "500", e.getMessage(), new JSONObject().put("o_msg", e.getMessage()));
        }
    }

    static Resp balance(MarketState.Account a) throws Exception {
        long[] sums = new long[2];
        JSONArray rows = BrokerServers.holdings(a, sums, (code, name, qty, price, avgPrice, buy) -> new JSONObject().put("is_cd", code).put("is_nm", name).put("blnc_q", String.valueOf(qty))
                .put("now_prc", String.valueOf(price)).put("val_amt", String.valueOf(price * qty)).put("pl_amt", String.valueOf(price * qty - buy))
                .put("yld", String.valueOf(BrokerServers.rate(price * qty - buy, buy))).put("byng_avr_prc", String.valueOf(avgPrice))
                .put("byng_amt", String.valueOf(buy)));
        long cost = sums[0], value = sums[1];
        return ok(new JSONObject().put("tfnd", String.valueOf(a.cash)).put("byng_amt_sum", String.valueOf(cost)).put("val_amt_sum", String.valueOf(value))
                .put("pl_amt_sum", String.valueOf(value - cost)).put("yld_sum", String.valueOf(BrokerServers.rate(value - cost, cost))).put("Record1", rows));
    }

    /** One row per order of the day with fills; a day without any answers the broker's "no data" reply. */
    static Resp executions(String key, LocalDate day) throws Exception {
        MarketState s = BrokerServers.state();
        JSONArray rows = new JSONArray();
        long[] totals = new long[4];
        for (MarketState.Order o : s.orders(BROKER, key, day, day)) {
            if (o.cancelOrder || o.filled == 0) continue;
            boolean buy = "BUY".equals(o.side);
            totals[buy ? 0 : 1] += o.filled;
            totals[buy ? 2 : 3] += o.filledAmount;
            rows.put(new JSONObject().put("ordr_no", o.no).put("is_cd", o.code).put("hngl_shrt_nm", s.instrument(o.code).name)
                    .put("trd_dl_ccd_nm", buy ? "현금매수" : "현금매도").put("ordr_q", String.valueOf(o.qty)).put("tl_ccls_q", String.valueOf(o.filled))
                    .put("ccls_uprc", String.valueOf(o.avgFillPrice())).put("ccls_amt", String.valueOf(o.filledAmount))
                    .put("nccls_q", String.valueOf(o.remaining())).put("ordr_tm", o.time.format(BrokerServers.HMS)));
        }
        JSONObject body = new JSONObject().put("ordr_dt", day.format(BrokerServers.YMD)).put("Record1", rows).put("grid_cnt1", String.valueOf(rows.length()))
                .put("nxt_key", "").put("b_ccls_q", String.valueOf(totals[0])).put("s_ccls_q", String.valueOf(totals[1]))
                .put("b_ccls_amt", String.valueOf(totals[2])).put("s_ccls_amt", String.valueOf(totals[3]));
        if (rows.length() > 0) return ok(body);
        return Resp.json(200, new JSONObject().put("dataHeader", new JSONObject().put("resultCode", "200").put("processFlag", "B")
                .put("processCode", "1861")).put("dataBody", body.put("o_msg", "조회할 자료가 없습니다.")));
    }
}
