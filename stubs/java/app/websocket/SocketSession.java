// Stands in for Java-WebSocket's WebSocket.close() as inlined into KisBroker.
package app.websocket;

public interface SocketSession {
    void close();
}
