// Stands in for Java-WebSocket's WebSocketClient (obfuscated s5.a_2): keeps the fields the app sets
// (o uri, q socket, s proxy, v/w latches, x connect timeout, y DNS resolver) and hands the connection to
// org.java_websocket.client.WebSocketClient, passing its events to onOpen/onMessage/onClose/f (onError).
package s5;

import app.websocket.SocketSession;
import app.websocket.WebSocketTimedBase;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.client.DnsResolver;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class a_2 implements SocketSession {
    public URI o;
    public WebSocketTimedBase engine;
    public Socket q;
    public Proxy s;
    public CountDownLatch v;
    public CountDownLatch w;
    public int x;
    public DnsResolver y;
    public final Object connectionLostLock = new Object();
    public long connectionLostTimeoutNanos = TimeUnit.SECONDS.toNanos(60);
    public final Logger log = LoggerFactory.getLogger(WebSocketClient.class);
    public volatile boolean running;
    private volatile WebSocketClient client;

    public void onOpen() {
    }

    public void onMessage(String message) {
    }

    public void onClose(int code, String reason, boolean remote) {
    }

    public abstract void f(Exception ex);

    /**
     * Unlike Java-WebSocket's WebSocketClient, whose connect throws IllegalStateException when
     * called a second time on the same client, each call here builds a new library client and
     * stores it in client, so connect can be called again.
     */
    public void connect() {
        WebSocketClient c = new WebSocketClient(o, engine.draft.library(), null, x) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                engine.connection = this;
                engine.readyState = 2;
                running = true;
                a_2.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                a_2.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                engine.readyState = 4;
                running = false;
                a_2.this.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                a_2.this.f(ex);
            }
        };
        c.setProxy(s);
        c.setDnsResolver(y);
        c.setConnectionLostTimeout((int) TimeUnit.NANOSECONDS.toSeconds(connectionLostTimeoutNanos));
        client = c;
        c.connect();
    }

    public void cancelConnectionLostTimer() {
        if (client != null) client.setConnectionLostTimeout(0);
    }

    public void restartConnectionLostTimer() {
        if (client != null) client.setConnectionLostTimeout((int) TimeUnit.NANOSECONDS.toSeconds(connectionLostTimeoutNanos));
    }

    @Override
    public void close() {
        if (engine != null && engine.readyState < 3) engine.readyState = 3;
        if (client != null) client.close();
    }
}
