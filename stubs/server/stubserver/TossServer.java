package stubserver;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Toss Securities (openapi.tossinvest.com), as app.market.SessionStore calls it: JSON over GET/POST, payload under "result",
 * errors as {"error":{"code","message"}}, the account in the accountSeq header, cursor paging through nextCursor.
 */
final class TossServer {
    static final String BROKER = "TOSS";

    private TossServer() {}

    static void register() { LocalServers.register("openapi.tossinvest.com", "/", TossServer::handle); }

    static Resp result(Object result) throws Exception { return Resp.json(200, new JSONObject().put("result", result)); }

    static Resp error(int status, String code, String message) throws Exception {
        return Resp.json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    static Resp handle(Req req) throws Exception {
        MarketState s = BrokerServers.state();
        if (req.path.equals("/oauth2/token")) {
            JSONObject in = req.json();
            // Any non-blank client_id and client_secret get a token here, and the secret is never
            // compared with anything, unlike the OAuth 2.0 client-credentials grant, where the
            // server authenticates the client and rejects unknown credentials with invalid_client.
            if (!"client_credentials".equals(in.optString("grant_type")) || in.optString("client_id").isBlank() || in.optString("client_secret").isBlank())
                return error(401, "invalid_client", "client_id 또는 client_secret이 올바르지 않습니다.");
            return Resp.json(200, new JSONObject().put("access_token", s.issueToken(BROKER, in.optString("client_id"))).put("token_type", "Bearer").put("expires_in", 86400));
        }
        if (BrokerServers.appKey(BROKER, req.header("Authorization")) == null) return error(401, "UNAUTHORIZED", "인증 토큰이 유효하지 않습니다.");
        String seq = req.header("accountSeq");
        String[] part = req.path.split("/");
        try {
            if (req.path.startsWith("/api/v1/quotes/")) {
                String code = part[4];
                long[] bar = s.dayBar(code, s.lastTradingDay(BrokerServers.today()), s.now());
                return result(new JSONObject().put("symbol", code).put("name", s.instrument(code).name).put("price", s.price(code))
                        .put("upperLimitPrice", s.upperLimit(code, BrokerServers.today())).put("changeRate", s.change(code, s.now()))
                        .put("highPrice", bar[1]).put("lowPrice", bar[2]).put("volume", bar[4]).put("time", s.now().format(BrokerServers.ISO)));
            }
            if (req.path.startsWith("/api/v1/candles/")) {
                String frame = req.query("timeframe");
                if (!frame.matches("[0-9]+m|1d|1w|1mo")) return error(400, "INVALID_TIMEFRAME", "지원하지 않는 timeframe입니다: " + frame);
                String unit = frame.equals("1d") ? "day" : frame.equals("1w") ? "week" : frame.equals("1mo") ? "month" : "min";
                List<Object[]> bars = BrokerServers.candles(part[4], unit, unit.equals("min") ? Integer.parseInt(frame.replace("m", "")) : 1,
                        Math.max(1, Math.min(500, Integer.parseInt(req.query("count").isEmpty() ? "100" : req.query("count")))));
                JSONArray rows = new JSONArray();
                for (int i = bars.size() - 1; i >= 0; i--) {
                    Object[] c = bars.get(i);
                    rows.put(new JSONObject().put("time", c[0]).put("open", c[1]).put("high", c[2]).put("low", c[3]).put("close", c[4]).put("volume", c[5]));
                }
                return result(new JSONObject().put("symbol", part[4]).put("timeframe", frame).put("candles", rows));
            }
            if (req.path.equals("/api/v1/market/indices")) {
                JSONArray rows = new JSONArray();
                for (String market : new String[]{"KOSPI", "KOSDAQ"})
                    rows.put(new JSONObject().put("code", market).put("price", s.indexAt(market, s.now())).put("changeRate", s.changeOf(market, s.now())));
                return result(new JSONObject().put("indices", rows));
            }
            if (!seq.matches("[0-9]{1,20}")) return error(400, "ACCOUNT_REQUIRED", "accountSeq 헤더가 필요합니다.");
            MarketState.Account account = s.account(BROKER, seq);
            switch (req.method + " " + req.path) {
                case "GET /api/v1/account/balance": return balance(account);
                case "GET /api/v1/account/buying-power": {
                    long power = s.buyingPower(account), price = Long.parseLong(req.query("price"));
                    return result(new JSONObject().put("symbol", req.query("symbol")).put("orderableAmount", power).put("orderableQuantity", power / price));
                }
                case "GET /api/v1/executions": {
                    List<MarketState.Fill> fills = BrokerServers.fills(BROKER, seq, BrokerServers.date(req.query("from")), BrokerServers.date(req.query("to")));
                    String[] p = BrokerServers.page(fills.size(), req.query("cursor"), 20);
                    JSONArray rows = new JSONArray();
                    for (MarketState.Fill f : fills.subList(Integer.parseInt(p[0]), Integer.parseInt(p[1])))
                        rows.put(new JSONObject().put("executionId", f.order.no + "-" + f.time.toInstant().toEpochMilli()).put("orderId", f.order.no)
                                .put("symbol", f.order.code).put("name", s.instrument(f.order.code).name).put("side", f.order.side)
                                .put("quantity", f.qty).put("price", f.price).put("amount", f.qty * f.price).put("executedAt", f.time.format(BrokerServers.ISO)));
                    return result(new JSONObject().put("executions", rows).put("nextCursor", p[2]));
                }
                case "GET /api/v1/orders": {
                    List<MarketState.Order> open = BrokerServers.openOrders(BROKER, seq);
                    String[] p = BrokerServers.page(open.size(), req.query("cursor"), 20);
                    JSONArray rows = new JSONArray();
                    for (MarketState.Order o : open.subList(Integer.parseInt(p[0]), Integer.parseInt(p[1])))
                        rows.put(new JSONObject().put("orderId", o.no).put("symbol", o.code).put("side", o.side).put("orderType", o.type)
                                .put("quantity", o.qty).put("remainingQuantity", o.remaining()).put("price", o.price)
                                .put("orderedAt", o.time.format(BrokerServers.ISO)));
                    return result(new JSONObject().put("orders", rows).put("nextCursor", p[2]));
                }
                case "POST /api/v1/orders": {
                    JSONObject in = req.json();
                    boolean market = "MARKET".equals(in.optString("orderType"));
                    MarketState.Order o = s.place(BROKER, seq, in.optString("symbol"), in.optString("side"), market ? "MARKET" : "LIMIT",
                            Long.parseLong(in.optString("quantity")), market ? 0 : Long.parseLong(in.optString("price")), "KRX");
                    return Resp.json(200, new JSONObject().put("message", "주문이 접수되었습니다.").put("result", new JSONObject()
                            .put("orderId", o.no).put("clientOrderId", in.optString("clientOrderId")).put("status", o.remaining() == 0 ? "FILLED" : "ACCEPTED")));
                }
                default:
                    if (req.method.equals("POST") && part.length == 6 && part[3].equals("orders") && part[5].equals("cancel")) {
                        MarketState.Order c = s.cancel(BROKER, seq, part[4]);
                        return result(new JSONObject().put("orderId", c.no).put("originalOrderId", part[4]).put("quantity", c.qty).put("status", "CANCELED"));
                    }
                    return error(404, "NOT_FOUND", "존재하지 않는 API입니다.");
            }
        } catch (IllegalArgumentException e) {
            return error(400, "ORDER_REJECTED", e.getMessage());
        }
    }

    static Resp balance(MarketState.Account a) throws Exception {
        long[] sums = new long[2];
        JSONArray rows = BrokerServers.holdings(a, sums, (code, name, qty, price, avgPrice, buy) -> new JSONObject().put("symbol", code).put("name", name).put("quantity", qty)
                .put("currentPrice", price).put("evaluationAmount", price * qty).put("profitLoss", price * qty - buy)
                .put("profitRate", BrokerServers.rate(price * qty - buy, buy)).put("averagePrice", avgPrice).put("purchaseAmount", buy));
        long cost = sums[0], value = sums[1];
        return result(new JSONObject().put("cash", a.cash).put("evaluationAmount", value).put("purchaseAmount", cost).put("profitLoss", value - cost)
                .put("profitRate", BrokerServers.rate(value - cost, cost)).put("positions", rows));
    }
}
