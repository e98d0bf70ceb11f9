package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

/** One request to the local server: the original host, port, path and query of the app's URL. */
public final class Req {
    public final String method, host, path, body;
    public final int port;
    public final Map<String, String> query = new LinkedHashMap<>();
    private final HttpExchange exchange;

    Req(HttpExchange ex, byte[] bytes) {
        exchange = ex;
        method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        String h = uri.getHost() != null ? uri.getHost() : hostHeader == null ? "" : hostHeader.replaceAll(":.*", "");
        host = h;
        port = uri.getPort();
        path = uri.getRawPath();
        body = new String(bytes, StandardCharsets.UTF_8);
        parse(uri.getRawQuery(), query);
    }

    private static Map<String, String> parse(String raw, Map<String, String> into) {
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return into;
    }

    public String query(String name) { return query.getOrDefault(name, ""); }

    /** A field of an application/x-www-form-urlencoded body. */
    public String form(String name) { return parse(body, new LinkedHashMap<>()).getOrDefault(name, ""); }

    public String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    public JSONObject json() {
        try { return body.isBlank() ? new JSONObject() : new JSONObject(body); } catch (Exception e) { return new JSONObject(); }
    }
}
