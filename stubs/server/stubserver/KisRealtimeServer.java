/*
 * Serves a simulated realtime WebSocket feed on two fixed ports, with one pair of servers per
 * class loader. start first stops servers left by an earlier loader through a Runnable kept in the
 * system properties. It then retries each bind every 100 ms, giving up after 600 retries, and
 * schedules one daemon thread that pushes trade records each second and a PINGPONG every ten
 * seconds. Subscriptions are kept per connection as "tr_id|tr_key" strings and acknowledged with
 * OPSP codes. release stops the servers only when the calling loader owns them.
 */
package stubserver;

import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * KIS realtime socket (ws://ops.koreainvestment.com:21000 real, :31000 paper): subscribe/unsubscribe acks,
 * PINGPONG every 10 s, and each second a trade record for every subscribed stock or futures code whose session is open.
 */
final class KisRealtimeServer extends WebSocketServer {
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HHmmss");
    private static final List<KisRealtimeServer> RUNNING = new ArrayList<>();
    private static ScheduledExecutorService ticker;
    private final MarketState state;
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final java.util.concurrent.CompletableFuture<Boolean> bound = new java.util.concurrent.CompletableFuture<>();

    private KisRealtimeServer(InetSocketAddress address, MarketState state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
    }

    /** Starts this class loader's servers, first stopping those another Robolectric sandbox started. */
    static synchronized void start(MarketState state) {
        String owner = String.valueOf(System.identityHashCode(KisRealtimeServer.class));
        if (owner.equals(System.getProperty("stubserver.ws.owner"))) return;
        Object previous = System.getProperties().get("stubserver.ws.stop");
        if (previous instanceof Runnable) ((Runnable) previous).run();
        for (int port : new int[]{21000, 31000}) {
            // The hosts file gives every test JVM the same address: wait until the previous sandbox's or another JVM's server has stopped.
            for (int attempt = 0; ; attempt++) {
                KisRealtimeServer server = new KisRealtimeServer(new InetSocketAddress(LocalServers.websocketAddress(), port), state);
                server.setDaemon(true);
                server.start();
                if (server.awaitBound()) {
                    RUNNING.add(server);
                    break;
                }
                if (attempt == 600) {
                    stopAll();
                    throw new IllegalStateException("realtime port " + port + " stays in use");
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        ticker = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "kis-realtime"); t.setDaemon(true); return t; });
        ticker.scheduleAtFixedRate(() -> RUNNING.forEach(KisRealtimeServer::pushTrades), 1, 1, TimeUnit.SECONDS);
        ticker.scheduleAtFixedRate(() -> RUNNING.forEach(s -> s.broadcast(new JSONObject(Map.of("header", Map.of("tr_id", "PINGPONG",
                "datetime", s.state.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))))).toString())), 10, 10, TimeUnit.SECONDS);
        System.getProperties().put("stubserver.ws.stop", (Runnable) KisRealtimeServer::stopAll);
        System.setProperty("stubserver.ws.owner", owner);
    }

    /** Stops this class loader's servers (if they run) so that other sandboxes and test JVMs can bind the ports. */
    static synchronized void release() {
        if (!String.valueOf(System.identityHashCode(KisRealtimeServer.class)).equals(System.getProperty("stubserver.ws.owner"))) return;
        stopAll();
        System.clearProperty("stubserver.ws.owner");
        System.getProperties().remove("stubserver.ws.stop");
    }

    private static synchronized void stopAll() {
        if (ticker != null) ticker.shutdownNow();
        for (KisRealtimeServer server : RUNNING) {
            try {
                server.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        RUNNING.clear();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        subscriptions.put(conn, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject header = json.getJSONObject("header");
            if ("PINGPONG".equals(header.optString("tr_id"))) return;
            JSONObject input = json.getJSONObject("body").getJSONObject("input");
            String trId = input.optString("tr_id"), trKey = input.optString("tr_key"), key = trId + "|" + trKey;
            Set<String> subs = subscriptions.get(conn);
            String code, text;
            if (!state.validToken(header.optString("approval_key"))) { code = "OPSP0011"; text = "invalid approval : NOT FOUND"; }
            else if ("1".equals(header.optString("tr_type"))) {
                if (subs.add(key)) { code = "OPSP0000"; text = "SUBSCRIBE SUCCESS"; } else { code = "OPSP0002"; text = "ALREADY IN SUBSCRIBE"; }
            } else if (subs.remove(key)) { code = "OPSP0001"; text = "UNSUBSCRIBE SUCCESS"; }
            else { code = "OPSP0003"; text = "UNSUBSCRIBE ERROR(not found!)"; }
            JSONObject body = new JSONObject().put("rt_cd", code.equals("OPSP0000") || code.equals("OPSP0001") ? "0" : "1").put("msg_cd", code).put("msg1", text);
            conn.send(new JSONObject().put("header", new JSONObject().put("tr_id", trId).put("tr_key", trKey).put("encrypt", "N")).put("body", body).toString());
        } catch (Exception e) {
            conn.send("{\"header\":{\"tr_id\":\"\",\"encrypt\":\"N\"},\"body\":{\"rt_cd\":\"9\",\"msg_cd\":\"OPSP9999\",\"msg1\":\"JSON PARSING ERROR\"}}");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) bound.complete(false);
    }

    @Override
    public void onStart() {
        bound.complete(true);
    }

    private boolean awaitBound() {
        try {
            return bound.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean open(MarketState s, String trId, ZonedDateTime t) {
        LocalTime time = t.toLocalTime();
        boolean day = s.isTradingDay(t.toLocalDate());
        switch (trId) {
            case "H0STCNT0": return day && !time.isBefore(MarketState.OPEN) && time.isBefore(MarketState.CLOSE);
            case "H0NXCNT0":
            case "H0UNCNT0": return day && !time.isBefore(LocalTime.of(8, 0)) && time.isBefore(LocalTime.of(20, 0));
            case "H0IFCNT0": return day && !time.isBefore(LocalTime.of(8, 45)) && time.isBefore(LocalTime.of(15, 45));
            case "H0MFCNT0": return day && !time.isBefore(LocalTime.of(18, 0)) || time.isBefore(LocalTime.of(6, 0)) && s.isTradingDay(t.toLocalDate().minusDays(1));
            default: return false;
        }
    }

    private void pushTrades() {
        ZonedDateTime now = state.now();
        for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
            for (String sub : e.getValue()) {
                String[] parts = sub.split("\\|", 2);
                if (!open(state, parts[0], now)) continue;
                String record = parts[0].startsWith("H0ST") || parts[0].startsWith("H0NX") || parts[0].startsWith("H0UN") ? stockRecord(parts[1], now) : futuresRecord(parts[1], now);
                // Each message here carries exactly one record, with the count fixed at 001. The
                // real feed can pack several records of one tr_id into a single message with a
                // larger count, so a client must split the payload by that count.
                if (record != null && e.getKey().isOpen()) e.getKey().send("0|" + parts[0] + "|001|" + record);
            }
        }
    }

    /** The 46-field H0STCNT0 layout: code, time, price, sign, change, rate, avg, open, high, low, ask, bid, volume, cum. volume, cum. value, ... */
    private String stockRecord(String code, ZonedDateTime now) {
        if (!state.instruments.containsKey(code)) return null;
        long price = state.priceAt(code, now), prev = state.prevClose(code, now.toLocalDate());
        long[] bar = state.dayBar(code, now.toLocalDate(), now);
        long tick = MarketState.tickSize(price), vol = state.minuteVolume(code, now) / 10 + 1;
        String[] f = new String[46];
        // Only the first 15 fields get values and the rest stay "0" in this stub, whereas the real
        // feed fills them, for example with contract strength and order-book quantities.
        java.util.Arrays.fill(f, "0");
        f[0] = code; f[1] = now.format(HMS); f[2] = String.valueOf(price); f[3] = price > prev ? "2" : price < prev ? "5" : "3";
        f[4] = String.valueOf(price - prev); f[5] = String.format("%.2f", (price - prev) * 100.0 / prev); f[6] = String.valueOf((bar[1] + bar[2]) / 2);
        f[7] = String.valueOf(bar[0]); f[8] = String.valueOf(bar[1]); f[9] = String.valueOf(bar[2]); f[10] = String.valueOf(price + tick);
        f[11] = String.valueOf(price); f[12] = String.valueOf(vol); f[13] = String.valueOf(bar[4]); f[14] = String.valueOf(bar[4] * price);
        return String.join("^", f);
    }

    /** Futures trade layout: code, time, change, sign, rate, price, open, high, low, last volume, cum. volume. */
    private String futuresRecord(String code, ZonedDateTime now) {
        if (!MarketState.frontCodes(now.toLocalDate()).contains(code)) return null;
        double price = state.futuresAt(now), prev = state.futuresAt(state.lastTradingDay(now.toLocalDate().minusDays(1)).atTime(15, 45).atZone(MarketState.SEOUL));
        return String.join("^", code, now.format(HMS), String.format("%.2f", price - prev), price >= prev ? "2" : "5",
                String.format("%.2f", (price - prev) * 100 / prev), String.format("%.2f", price), String.format("%.2f", state.futuresAt(now.minusHours(3))),
                String.format("%.2f", Math.max(price, prev)), String.format("%.2f", Math.min(price, prev)), "1", String.valueOf(now.toLocalTime().toSecondOfDay() / 10));
    }
}
