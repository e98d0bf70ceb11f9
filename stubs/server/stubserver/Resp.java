package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One answer of the local server. */
public final class Resp {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    private Resp(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Resp json(int status, Object json) {
        return new Resp(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Resp text(int status, String contentType, String text) {
        return new Resp(status, contentType + (contentType.contains("charset") ? "" : "; charset=utf-8"), text.getBytes(StandardCharsets.UTF_8));
    }

    public static Resp bytes(int status, String contentType, byte[] body) { return new Resp(status, contentType, body); }

    public Resp header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
