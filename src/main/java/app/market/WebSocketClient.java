/*
 * Real-time quote socket for a KisBroker. It reports errors and closes to the broker, which
 * reconnects after 5 s. It re-subscribes on open, answers PINGPONG heartbeats, and routes data
 * frames to stock-quote dispatch or to the night-session quote listener. Connection state lives on
 * the broker; onOpen changes it under the broker's lock, and only while this client is still the
 * broker's current socket.
 */
package app.market;

import app.websocket.WebSocketFrameBuilder;
import com.jalrorio.mobile.model.NightMarketSnapshot;
import java.net.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class WebSocketClient extends s5.a_2 {
    public final KisBroker manager;

    public WebSocketClient(KisBroker manager, URI serverUri, t5.a_2 draft) {
        // Sets the inherited fields, then builds the engine from this client and the draft.
        super();
        o = null;
        engine = null;
        q = null;
        s = Proxy.NO_PROXY;
        v = new CountDownLatch(1);
        w = new CountDownLatch(1);
        this.manager = manager;
        o = serverUri;
        y = new s1.t_2();
        x = 10000;
        engine = new r5.b_2(this, draft);
    }

    // Hands the error to the broker, which reconnects after 5 seconds.
    @Override // s5.a_2
    public final void f(Exception ex) {
        manager.scheduleReconnect(this, KisBroker.errorMessage(ex), 5000L);
    }

    // Subscribes again to everything the broker wants once the socket is open.
    @Override // s5.a_2
    public final void onOpen() {
        synchronized (manager.lock) {
            // A socket that has since been replaced opens without touching the broker's state.
            if (manager.socket != this) {
                return;
            }
            manager.connectionState = "연결됨";
            manager.connectionError = "";
            manager.nightSubscriptions.clear();
        }
        // Runs after the lock is released.
        manager.syncSubscriptions();
    }

    // JSON frames are acks or PINGPONG; data frames are "0|tr_id|count|f0^f1^...".
    @Override // s5.a_2
    public final void onMessage(String message) {
        try {
            if (message.startsWith("{")) {
                JSONObject json = new JSONObject(message);
                JSONObject header = json.optJSONObject("header");
                if (header != null && "PINGPONG".equals(header.optString("tr_id"))) {
                    // The heartbeat is echoed back unchanged as a text frame.
                    sendText(message);
                    return;
                }
                JSONObject body = json.optJSONObject("body");
                // A missing rt_cd counts as success; any other result code triggers a reconnect
                // unless msg_cd is OPSP0002.
                if (body != null && !"0".equals(body.optString("rt_cd", "0")) && !"OPSP0002".equals(body.optString("msg_cd"))) {
                    manager.scheduleReconnect(this, body.optString("msg_cd") + " " + body.optString("msg1"), 5000L);
                }
                return;
            }
            String[] parts = message.split("\\|", 4);
            // Only frames whose first part is "0" are read; the split limit of 4 keeps any later
            // pipes inside the data part.
            if (parts.length < 4 || !"0".equals(parts[0])) {
                return;
            }
            // Count is the number of records in the frame, at least 1. Each record has
            // fields.length / count fields, so a count of 2 with 40 fields gives 20 each. A
            // non-numeric count throws and leads to a reconnect.
            int count = Math.max(1, Integer.parseInt(parts[2].trim()));
            String[] fields = parts[3].split("\\^", -1);
            String trId = parts[1];
            if (trId.equals(manager.stockTrId)) {
                manager.lastUpdateMillis = System.currentTimeMillis();
                KisBroker.dispatchStockQuotes(manager, fields, count, fields.length / count, manager.stockExchange, manager.quoteListener);
            } else if (trId.equals(manager.nightTrId) && fields.length > 5 && fields[0].trim().equals(manager.nightFrontCode)) {
                double price = KisBroker.parseNumber(fields[5]);
                // The listener is read once into a local, so the null check and the call use the
                // same instance.
                Consumer listener = manager.nightQuoteListener;
                if (price <= 0.0) {
                    return;
                }
                long now = System.currentTimeMillis();
                manager.lastNightPrice = price;
                manager.lastUpdateMillis = now;
                if (listener != null) {
                    listener.accept(new NightMarketSnapshot.Quote("kospi200", manager.nightSessionLabel, price, KisBroker.parseNumber(fields[4]), now, ""));
                }
            }
        } catch (Exception error) {
            manager.scheduleReconnect(this, KisBroker.errorMessage(error), 5000L);
        }
    }

    @Override // s5.a_2
    public final void onClose(int code, String reason, boolean remote) {
        // A null or empty reason is replaced by a message carrying the close code.
        manager.scheduleReconnect(this, reason == null || reason.isEmpty() ? "실시간 연결 종료 (" + code + ")" : reason, 5000L);
    }

    private void sendText(String text) {
        // The frame is masked when engine.role is 1 and sent on its own.
        WebSocketFrameBuilder frame = new WebSocketFrameBuilder(2, 2);
        frame.payload = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        frame.masked = engine.role == 1;
        engine.sendFrames(Collections.singletonList(frame));
    }
}
