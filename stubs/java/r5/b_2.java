// Stands in for Java-WebSocket's WebSocketImpl constructor (obfuscated r5.b_2): a client-role engine over a draft.
package r5;

public final class b_2 extends app.websocket.WebSocketTimedBase {
    public b_2(s5.a_2 client, t5.a_2 draft) {
        super(1, draft);
    }
}
