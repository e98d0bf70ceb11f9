// Stands in for Java-WebSocket's Draft (obfuscated t5.a_2): hands the library its own draft.
package t5;

public abstract class a_2 {
    public abstract org.java_websocket.drafts.Draft library();
}
