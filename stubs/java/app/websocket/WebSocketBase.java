// Stands in for Java-WebSocket's WebSocket interface as inlined into KisBroker.
package app.websocket;

public interface WebSocketBase {
    boolean isOpen();
}
