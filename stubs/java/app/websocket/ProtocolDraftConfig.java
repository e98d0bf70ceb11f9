// Stands in for Java-WebSocket's Draft_6455(extensions, protocols, maxFrameSize).
package app.websocket;

import java.util.ArrayList;
import java.util.List;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.protocols.IProtocol;

public final class ProtocolDraftConfig extends t5.a_2 {
    private final List<IProtocol> protocols = new ArrayList<>();
    private final int maxFrameSize;

    public ProtocolDraftConfig(List<IExtension> extensions, List<WebSocketExtension> protocols, int maxFrameSize) {
        for (WebSocketExtension p : protocols) this.protocols.add(p.library());
        this.maxFrameSize = maxFrameSize;
    }

    @Override
    public Draft library() {
        // Drops the given extensions, which Draft_6455 would use; only protocols and frame size
        // pass.
        return new Draft_6455(new ArrayList<>(), protocols, maxFrameSize);
    }
}
