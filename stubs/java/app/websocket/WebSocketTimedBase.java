// Stands in for Java-WebSocket's WebSocketImpl as inlined into KisBroker: role (1 = client), readyState
// (1 not yet connected, 2 open, 3 closing, 4 closed), frame sending through the library connection.
package app.websocket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;

public abstract class WebSocketTimedBase implements WebSocketBase {
    public final int role;
    public final t5.a_2 draft;
    public volatile int readyState = 1;
    public long lastPongNanos;
    public volatile WebSocket connection;

    protected WebSocketTimedBase(int role, t5.a_2 draft) {
        this.role = role;
        this.draft = draft;
    }

    @Override
    public boolean isOpen() {
        WebSocket c = connection;
        return readyState == 2 && c != null && c.isOpen();
    }

    public void sendFrames(Collection<WebSocketFrameBuilder> frames) {
        List<Framedata> list = new ArrayList<>();
        for (WebSocketFrameBuilder f : frames) list.add(f.library());
        connection.sendFrame(list);
    }
}
