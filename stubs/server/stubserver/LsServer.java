/*
 * Answers LS Securities OpenAPI calls from the local shared market state rather than a live
 * brokerage: accounts, quotes, candles and fills are computed by that state, and a request is
 * routed by its path plus the tr_cd header to one handler.
 */
package stubserver;

import java.time.LocalDate;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** LS Securities (openapi.ls-sec.co.kr:8080): POST TR blocks chosen by the tr_cd header, rsp_cd envelope, tr_cont/tr_cont_key paging. */
final class LsServer {
    static final String BROKER = "LS";

    private LsServer() {}

    static void register() { LocalServers.register("openapi.ls-sec.co.kr", "/", LsServer::handle); }

    static JSONObject ok(String message) throws Exception { return new JSONObject().put("rsp_cd", "00000").put("rsp_msg", message); }

    static Resp error(int status, String code, String message) throws Exception {
        return Resp.json(status, new JSONObject().put("rsp_cd", code).put("rsp_msg", message));
    }

    static String bare(String code) { return code.startsWith("A") && code.length() == 7 ? code.substring(1) : code; }

    static Resp handle(Req req) throws Exception {
        MarketState s = BrokerServers.state();
        if (req.path.equals("/oauth2/token")) {
            // Any grant with a non-blank appkey and appsecretkey gets a token here, whereas the
            // real service checks the pair against keys it has registered.
            if (!"client_credentials".equals(req.form("grant_type")) || req.form("appkey").isBlank() || req.form("appsecretkey").isBlank())
                return error(401, "IGW00105", "유효하지 않은 AppKey입니다.");
            return Resp.json(200, new JSONObject().put("access_token", s.issueToken(BROKER, req.form("appkey")))
                    .put("scope", "oob").put("token_type", "Bearer").put("expires_in", 86400));
        }
        String key = BrokerServers.appKey(BROKER, req.header("Authorization"));
        if (key == null) return error(401, "IGW00121", "유효하지 않은 토큰입니다.");
        String tr = req.header("tr_cd");
        JSONObject in = req.json().optJSONObject(tr + ("t0424t1302t1305t1102t0425".contains(tr) ? "InBlock" : "InBlock1"));
        if (in == null) return error(400, "IGW00007", tr + " 입력 블록이 없습니다.");
        MarketState.Account account = s.account(BROKER, key);
        try {
            switch (req.path + " " + tr) {
                case "/stock/accno t0424": return holdings(account);
                case "/stock/accno CSPAQ12200": {
                    long value = BrokerServers.evaluation(account);
                    return Resp.json(200, ok("조회완료").put("CSPAQ12200OutBlock2", new JSONObject().put("Dps", account.cash)
                            .put("MnyOrdAbleAmt", s.buyingPower(account)).put("DpsastTotamt", account.cash + value)));
                }
                case "/stock/accno CSPBQ00200": {
                    long power = s.buyingPower(account);
                    return Resp.json(200, ok("조회완료").put("CSPBQ00200OutBlock2", new JSONObject().put("MgnRat100MnyOrdAbleAmt", power)
                            .put("MgnRat100MnyOrdAbleQty", power / in.getLong("OrdPrc"))));
                }
                case "/stock/accno t0425": return open(req, key, in);
                case "/stock/accno CDPCQ04700": {
                    JSONArray rows = new JSONArray();
                    for (MarketState.Fill f : BrokerServers.fills(BROKER, key, BrokerServers.date(in.optString("QrySrtDt")), BrokerServers.date(in.optString("QryEndDt"))))
                        rows.put(new JSONObject().put("TrdDt", f.time.format(BrokerServers.YMD)).put("TrxTime", f.time.format(BrokerServers.HMS))
                                .put("TrdNo", f.order.no).put("IsuNo", "A" + f.order.code).put("IsuNm", s.instrument(f.order.code).name)
                                .put("SmryNm", "BUY".equals(f.order.side) ? "매수" : "매도").put("TrdQty", f.qty).put("TrdUprc", f.price).put("TrdAmt", f.qty * f.price));
                    return Resp.json(200, ok("조회완료").put("CDPCQ04700OutBlock3", rows));
                }
                case "/stock/market-data t1102": {
                    String code = in.optString("shcode");
                    long[] bar = s.dayBar(code, s.lastTradingDay(BrokerServers.today()), s.now());
                    return Resp.json(200, ok("조회완료").put("t1102OutBlock", new JSONObject().put("hname", s.instrument(code).name)
                            .put("price", s.price(code)).put("diff", String.valueOf(s.change(code, s.now()))).put("open", bar[0]).put("high", bar[1])
                            .put("low", bar[2]).put("volume", bar[4]).put("uplmtprice", s.upperLimit(code, BrokerServers.today()))));
                }
                case "/stock/market-data t1302": {
                    JSONArray rows = new JSONArray();
                    for (Object[] c : BrokerServers.candles(in.optString("shcode"), "min", 1, Math.max(1, Math.min(500, in.optInt("cnt", 100)))))
                        rows.put(new JSONObject().put("chetime", ((String) c[0]).substring(8)).put("open", c[1]).put("high", c[2])
                                .put("low", c[3]).put("close", c[4]).put("cvolume", c[5]));
                    // The continuation fields of t1302, t1305 and t0424 are always empty, so a
                    // client never gets a second page of candles or holdings; only t0425 pages
                    // here.
                    return Resp.json(200, ok("조회완료").put("t1302OutBlock", new JSONObject().put("time", "")).put("t1302OutBlock1", rows));
                }
                case "/stock/market-data t1305": {
                    String unit = "3".equals(in.optString("gubun")) ? "week" : "4".equals(in.optString("gubun")) ? "month" : "day";
                    LocalDate from = BrokerServers.date(in.optString("sdate"));
                    JSONArray rows = new JSONArray();
                    for (Object[] c : BrokerServers.candles(in.optString("shcode"), unit, 1, Math.max(1, Math.min(500, in.optInt("qrycnt", 20)))))
                        if (!BrokerServers.date((String) c[0]).isBefore(from))
                            rows.put(new JSONObject().put("date", c[0]).put("open", c[1]).put("high", c[2]).put("low", c[3]).put("close", c[4]).put("jdiff_vol", c[5]));
                    return Resp.json(200, ok("조회완료").put("t1305OutBlock", new JSONObject().put("cts_date", "")).put("t1305OutBlock1", rows));
                }
                case "/stock/order CSPAT00601": {
                    boolean market = "03".equals(in.optString("OrdprcPtnCode"));
                    MarketState.Order o = s.place(BROKER, key, bare(in.getString("IsuNo")), "2".equals(in.optString("BnsTpCode")) ? "BUY" : "SELL",
                            market ? "MARKET" : "LIMIT", in.getLong("OrdQty"), market ? 0 : in.getLong("OrdPrc"), "KRX");
                    return Resp.json(200, ok("주문이 완료되었습니다.").put("CSPAT00601OutBlock1", in)
                            .put("CSPAT00601OutBlock2", new JSONObject().put("OrdNo", Long.parseLong(o.no)).put("OrdTime", o.time.format(BrokerServers.HMS) + "000")
                                    .put("IsuNm", s.instrument(o.code).name)));
                }
                case "/stock/order CSPAT00801": {
                    String original = String.valueOf(in.getLong("OrgOrdNo"));
                    for (MarketState.Order o : BrokerServers.openOrders(BROKER, key))
                        if (o.no.equals(original) && in.getLong("OrdQty") != o.remaining()) return error(200, "02714", "취소수량이 미체결 수량과 다릅니다.");
                    MarketState.Order c = s.cancel(BROKER, key, original);
                    return Resp.json(200, ok("취소주문이 완료되었습니다.").put("CSPAT00801OutBlock1", in)
                            .put("CSPAT00801OutBlock2", new JSONObject().put("OrdNo", Long.parseLong(c.no)).put("PrntOrdNo", Long.parseLong(original))));
                }
                default: return error(404, "IGW00404", "지원하지 않는 TR입니다: " + tr);
            }
        } catch (IllegalArgumentException e) {
            return error(200, "02000", e.getMessage());
        }
    }

    static Resp holdings(MarketState.Account a) throws Exception {
        long[] sums = new long[2];
        JSONArray rows = BrokerServers.holdings(a, sums, (code, name, qty, price, avgPrice, buy) -> new JSONObject().put("expcode", code).put("hname", name).put("janqty", qty)
                .put("pamt", avgPrice).put("mamt", buy).put("price", price).put("appamt", price * qty)
                .put("dtsunik", price * qty - buy).put("sunikrt", String.valueOf(BrokerServers.rate(price * qty - buy, buy))));
        long cost = sums[0], value = sums[1];
        return Resp.json(200, ok("조회완료").put("t0424OutBlock", new JSONObject().put("sunamt", a.cash + value).put("mamt", cost)
                .put("tappamt", value).put("tdtsunik", value - cost).put("sunikrt", String.valueOf(BrokerServers.rate(value - cost, cost)))
                .put("cts_expcode", "")).put("t0424OutBlock1", rows));
    }

    static Resp open(Req req, String key, JSONObject in) throws Exception {
        List<MarketState.Order> all = BrokerServers.openOrders(BROKER, key);
        String[] p = BrokerServers.page(all.size(), in.optString("cts_ordno"), 20);
        JSONArray rows = new JSONArray();
        for (MarketState.Order o : all.subList(Integer.parseInt(p[0]), Integer.parseInt(p[1])))
            rows.put(new JSONObject().put("ordno", Long.parseLong(o.no)).put("expcode", o.code).put("medosu", "BUY".equals(o.side) ? "매수" : "매도")
                    .put("qty", o.qty).put("price", o.price).put("cheqty", o.filled).put("ordrem", o.remaining()).put("orgordno", 0)
                    .put("ordtime", o.time.format(BrokerServers.HMS) + "00").put("loandt", "").put("exchname", "KRX"));
        return Resp.json(200, ok("조회완료").put("t0425OutBlock", new JSONObject().put("cts_ordno", p[2])).put("t0425OutBlock1", rows))
                .header("tr_cont", p[2].isEmpty() ? "N" : "Y").header("tr_cont_key", p[2]);
    }
}
