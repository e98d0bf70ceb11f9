// Stands in for Java-WebSocket's TextFrame (opcode TEXT = 2 in R8's numbering).
package app.websocket;

import java.nio.ByteBuffer;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.TextFrame;

public final class WebSocketFrameBuilder {
    public ByteBuffer payload = ByteBuffer.allocate(0);
    public boolean masked;

    /**
     * Opcode and kind are ignored; library() always builds a TextFrame.
     */
    public WebSocketFrameBuilder(int opcode, int kind) {
    }

    TextFrame library() {
        TextFrame frame = new TextFrame();
        frame.setPayload(payload);
        frame.setTransferemasked(masked);
        return frame;
    }

    public void validate() throws WebSocketFrameException {
        try {
            library().isValid();
        } catch (InvalidDataException e) {
            throw new WebSocketFrameException(e);
        }
    }
}
