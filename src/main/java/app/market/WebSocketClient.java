package app.market;

import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

/**
 * Socket client that passes its errors to the KisBroker it was built with, so that broker decides
 * when to reconnect.
 */
public final class WebSocketClient extends s5.a_2 {
    public final KisBroker manager;

    public WebSocketClient(KisBroker manager, URI serverUri, t5.a_2 draft) {
        super();
        o = null;
        p = null;
        q = null;
        s = Proxy.NO_PROXY;
        v = new CountDownLatch(1);
        w = new CountDownLatch(1);
        this.manager = manager;
        o = serverUri;
        y = new s1.t_2();
        x = 10000;
        p = new r5.b_2(this, draft);
    }

    // Hands the error to the broker, which reconnects after 5 seconds.
    @Override // s5.a_2
    public final void f(Exception ex) {
        manager.scheduleReconnect(this, KisBroker.errorMessage(ex), 5000L);
    }
}
