// Stands in for Java-WebSocket's NotSendableException.
package app.websocket;

public final class WebSocketSendException extends RuntimeException {
    public WebSocketSendException(Throwable cause) {
        super(cause);
    }
}
