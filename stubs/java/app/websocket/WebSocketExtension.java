// Stands in for Java-WebSocket's Protocol("") (the empty sub-protocol that Draft_6455 accepts).
package app.websocket;

import org.java_websocket.protocols.Protocol;

public final class WebSocketExtension {
    Protocol library() {
        return new Protocol("");
    }
}
