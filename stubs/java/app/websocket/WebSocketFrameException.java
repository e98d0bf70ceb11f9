// Stands in for Java-WebSocket's InvalidDataException.
package app.websocket;

public final class WebSocketFrameException extends Exception {
    public WebSocketFrameException(Throwable cause) {
        super(cause);
    }
}
