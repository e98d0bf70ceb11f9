package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** DB Securities (openapi.dbsec.co.kr): POST {"In":{...}}, rsp_cd/rsp_msg envelope, cont_yn/cont_key paging. */
final class DbServer {
    static final String BROKER = "DB";

    private DbServer() {}

    static void register() { LocalServers.register("openapi.dbsec.co.kr", "/", DbServer::handle); }

    static JSONObject ok() throws Exception { return new JSONObject().put("rsp_cd", "00000").put("rsp_msg", "정상처리 되었습니다."); }

    static Resp error(int status, String code, String message) throws Exception {
        return Resp.json(status, new JSONObject().put("rsp_cd", code).put("rsp_msg", message));
    }

    static String bare(String code) { return code.startsWith("A") && code.length() == 7 ? code.substring(1) : code; }

    static Resp handle(Req req) throws Exception {
        MarketState s = BrokerServers.state();
        if (req.path.equals("/oauth2/token")) {
            if (!"client_credentials".equals(req.form("grant_type")) || req.form("appkey").isBlank() || req.form("appsecretkey").isBlank())
                return error(401, "IGW00002", "appkey 또는 appsecretkey가 유효하지 않습니다.");
            return Resp.json(200, new JSONObject().put("access_token", s.issueToken(BROKER, req.form("appkey")))
                    .put("token_type", "Bearer").put("scope", "oob").put("expires_in", 86400));
        }
        String key = BrokerServers.appKey(BROKER, req.header("Authorization"));
        if (key == null) return error(401, "IGW00121", "유효하지 않은 token 입니다.");
        JSONObject in = req.json().optJSONObject("In");
        if (in == null) return error(400, "IGW00007", "In 블록이 없습니다.");
        MarketState.Account account = s.account(BROKER, key);
        try {
            switch (req.path) {
                case "/api/v1/trading/kr-stock/inquiry/balance": return balance(account);
                case "/api/v1/trading/kr-stock/inquiry/able-orderqty": {
                    long power = s.buyingPower(account), price = in.getLong("OrdPrc");
                    return Resp.json(200, ok().put("Out", new JSONObject().put("MgnRat100pctOrdAbleAmt", power).put("MgnRat100OrdAbleQty", power / price)));
                }
                case "/api/v1/trading/kr-stock/inquiry/transaction-history": return open(req, key);
                case "/api/v1/trading/kr-stock/inquiry/trading-history": return fills(key, in);
                case "/api/v1/trading/kr-stock/order": {
                    boolean market = "03".equals(in.optString("OrdprcPtnCode"));
                    MarketState.Order o = s.place(BROKER, key, bare(in.getString("IsuNo")), "2".equals(in.optString("BnsTpCode")) ? "BUY" : "SELL",
                            market ? "MARKET" : "LIMIT", in.getLong("OrdQty"), market ? 0 : in.getLong("OrdPrc"), "KRX");
                    return Resp.json(200, ok().put("rsp_msg", "주문이 접수되었습니다.").put("Out", new JSONObject().put("OrdNo", Long.parseLong(o.no)).put("OrdTime", o.time.format(BrokerServers.HMS))));
                }
                case "/api/v1/trading/kr-stock/order-cancel": {
                    String original = String.valueOf(in.getLong("OrgOrdNo"));
                    for (MarketState.Order o : BrokerServers.openOrders(BROKER, key))
                        if (o.no.equals(original) && in.getLong("OrdQty") != o.remaining()) return error(200, "02728", "취소수량이 미체결 수량과 다릅니다.");
                    MarketState.Order c = s.cancel(BROKER, key, original);
                    return Resp.json(200, ok().put("rsp_msg", "취소주문이 접수되었습니다.").put("Out", new JSONObject().put("OrdNo", Long.parseLong(c.no))
                            .put("PrntOrdNo", Long.parseLong(original)).put("ShtnIsuNo", "A" + c.code).put("OrdQty", c.qty)));
                }
                case "/api/v1/quote/kr-stock/inquiry/price": {
                    String code = bare(in.optString("InputIscd1"));
                    long[] bar = s.dayBar(code, s.lastTradingDay(BrokerServers.today()), s.now());
                    return Resp.json(200, ok().put("Out", new JSONObject().put("Prpr", String.valueOf(s.price(code)))
                            .put("Mxpr", String.valueOf(s.upperLimit(code, BrokerServers.today()))).put("PrdyCtrt", String.valueOf(s.change(code, s.now())))
                            .put("Oprc", String.valueOf(bar[0])).put("Hprc", String.valueOf(bar[1])).put("Lprc", String.valueOf(bar[2])).put("AcmlVol", String.valueOf(bar[4]))));
                }
                case "/api/v1/quote/kr-chart/min": return chart(in, "min", Integer.parseInt(in.optString("InputDivXtick", "60")) / 60, Integer.parseInt(in.optString("dataCnt", "100")));
                case "/api/v1/quote/kr-chart/day": return chart(in, "day", 1, 0);
                case "/api/v1/quote/kr-chart/week": return chart(in, "week", 1, 0);
                case "/api/v1/quote/kr-chart/month": return chart(in, "month", 1, 0);
                default: return error(404, "IGW00404", "존재하지 않는 API 입니다.");
            }
        } catch (IllegalArgumentException e) {
            return error(200, "02000", e.getMessage());
        }
    }

    static Resp balance(MarketState.Account a) throws Exception {
        long[] sums = new long[2];
        JSONArray rows = BrokerServers.holdings(a, sums, (code, name, qty, price, avgPrice, buy) -> new JSONObject().put("IsuNo", "A" + code).put("IsuNm", name).put("BalQty0", qty)
                .put("NowPrc", price).put("AvrUprc", avgPrice).put("EvalAmt", price * qty)
                .put("EvalPnlAmt", price * qty - buy).put("Ernrat", BrokerServers.rate(price * qty - buy, buy)));
        long cost = sums[0], value = sums[1];
        return Resp.json(200, ok().put("Out", new JSONObject().put("TotEvalAmt", value).put("DpsastAmt", a.cash).put("TotBuyAmt", cost)
                .put("TotEvalPnlAmt", value - cost).put("TotErnrat", BrokerServers.rate(value - cost, cost))).put("Out1", rows));
    }

    static Resp open(Req req, String key) throws Exception {
        List<MarketState.Order> all = BrokerServers.openOrders(BROKER, key);
        String[] p = BrokerServers.page(all.size(), "Y".equals(req.header("cont_yn")) ? req.header("cont_key") : "", 20);
        JSONArray rows = new JSONArray();
        for (MarketState.Order o : all.subList(Integer.parseInt(p[0]), Integer.parseInt(p[1])))
            rows.put(new JSONObject().put("OrdNo", o.no).put("OrgOrdNo", 0).put("MgntrnCode", "000").put("SorTpYn", "0").put("OrdSplitYn", "0")
                    .put("OrdPtnCode", "BUY".equals(o.side) ? "02" : "01").put("IsuNo", "A" + o.code).put("OrdQty", o.qty)
                    .put("OrdPrc", o.price).put("ExecQty", o.filled).put("MrcAbleQty", o.remaining()));
        return Resp.json(200, ok().put("Out1", rows)).header("cont_yn", p[2].isEmpty() ? "N" : "Y").header("cont_key", p[2]);
    }

    static Resp fills(String key, JSONObject in) throws Exception {
        MarketState s = BrokerServers.state();
        LocalDate from = BrokerServers.date(in.optString("QrySrtDt")), to = BrokerServers.date(in.optString("QryEndDt"));
        JSONArray rows = new JSONArray();
        for (MarketState.Fill f : BrokerServers.fills(BROKER, key, from, to))
            rows.put(new JSONObject().put("TrdDt", f.time.format(BrokerServers.YMD)).put("TrxTime", f.time.format(BrokerServers.HMS))
                    .put("TrdNo", f.order.no).put("IsuNo", "A" + f.order.code).put("IsuNm", s.instrument(f.order.code).name)
                    .put("SmryNm", "BUY".equals(f.order.side) ? "장내매수" : "장내매도").put("CancTpNm", "정상")
                    .put("TrdQty", f.qty).put("TrdUprc", f.price).put("TrdAmt", f.qty * f.price));
        return Resp.json(200, ok().put("Out1", rows));
    }

    static Resp chart(JSONObject in, String unit, int span, int count) throws Exception {
        List<Object[]> bars;
        if ("min".equals(unit)) {
            bars = BrokerServers.candles(in.optString("InputIscd1"), unit, Math.max(1, span), Math.max(1, Math.min(500, count)));
        } else {
            LocalDate from = BrokerServers.date(in.optString("InputDate1")), to = BrokerServers.date(in.optString("InputDate2"));
            bars = new ArrayList<>();
            for (Object[] c : BrokerServers.candles(in.optString("InputIscd1"), unit, 1, (int) Math.min(600, (to.toEpochDay() - from.toEpochDay() + 1) / ("day".equals(unit) ? 1 : "week".equals(unit) ? 5 : 21) + 1)))
                if (!BrokerServers.date((String) c[0]).isBefore(from) && !BrokerServers.date((String) c[0]).isAfter(to)) bars.add(c);
        }
        JSONArray rows = new JSONArray();
        for (Object[] c : bars) {
            String stamp = (String) c[0];
            rows.put(new JSONObject().put("Date", stamp.substring(0, 8)).put("Hour", stamp.length() > 8 ? stamp.substring(8) : "")
                    .put("Oprc", String.valueOf(c[1])).put("Hprc", String.valueOf(c[2])).put("Lprc", String.valueOf(c[3]))
                    .put("Prpr", String.valueOf(c[4])).put("AcmlVol", String.valueOf(c[5])));
        }
        return Resp.json(200, ok().put("Out", rows));
    }
}
