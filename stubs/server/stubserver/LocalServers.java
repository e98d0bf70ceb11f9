/*
 * Local replacement of every outside server the app calls (test scope; loopback only).
 *
 * Usage:
 *   LocalServers.start();               // call before each test (idempotent): starts the HTTP server on 127.0.0.1 (free
 *                                       // port), registers every handler and routes the app's http/https URLs to it
 *   MarketState s = LocalServers.state(); // the one shared state (instruments, prices in Seoul time, accounts, orders...)
 *   LocalServers.register("openapi.koreainvestment.com", "/uapi/", req -> Resp.json(200, ...));
 *                                       // host ("" = any host) + path prefix; the longest matching prefix wins
 *   LocalServers.startWebSocket();      // the KIS realtime socket (ops.koreainvestment.com:21000/31000); its host is
 *                                       // mapped to a loopback address through -Djdk.net.hosts.file, which start() sets
 *                                       // when the JVM has not resolved any name yet
 *   LocalServers.stopWebSocket();       // after such a test: frees the ports for other test JVMs (same address)
 * A Handler gets a Req (method, host, port, path, query(), header(), body, json()) and returns a Resp
 * (Resp.json / Resp.text / Resp.bytes, .header(name, value)). Every answer is computed from the request and the state.
 * Handlers of a server live in their own class with a static register() called from registerAll().
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class LocalServers {
    public interface Handler { Resp handle(Req req) throws Exception; }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static MarketState state;
    private static InetAddress websocketAddress;

    private LocalServers() {}

    public static synchronized MarketState state() {
        if (state == null) state = new MarketState();
        return state;
    }

    public static void register(String host, String pathPrefix, Handler handler) {
        HANDLERS.put(host + "|" + pathPrefix, handler);
    }

    public static Handler handler(String host, String pathPrefix) {
        return HANDLERS.get(host + "|" + pathPrefix);
    }

    public static synchronized void start() {
        // Robolectric may load these classes once per sandbox: the latest caller's server (and state) gets the traffic.
        if (server != null) {
            System.setProperty("stubserver.port", String.valueOf(server.getAddress().getPort()));
            return;
        }
        try {
            routeHosts();
            state();
            registerAll();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LocalServers::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; }));
            server.start();
            System.setProperty("stubserver.port", String.valueOf(server.getAddress().getPort()));
            Routing.install();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void startWebSocket() {
        start();
        KisRealtimeServer.start(state());
    }

    /** Stops the realtime socket; a test that started it calls this after it, as other test JVMs wait for the port. */
    public static void stopWebSocket() {
        KisRealtimeServer.release();
    }

    static InetAddress websocketAddress() { return websocketAddress; }

    /** Maps the realtime host to a loopback address of this JVM (127.x.y.z, so parallel JVMs don't share ports). */
    private static void routeHosts() throws IOException {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            java.util.Random r = new java.util.Random();
            String ip = "127." + (1 + r.nextInt(250)) + "." + r.nextInt(250) + "." + (1 + r.nextInt(250));
            Path hosts = Files.createTempFile("stubserver-hosts", ".txt");
            hosts.toFile().deleteOnExit();
            Files.writeString(hosts, ip + " ops.koreainvestment.com\n127.0.0.1 localhost\n");
            System.setProperty("jdk.net.hosts.file", hosts.toString());
        }
        try {
            websocketAddress = InetAddress.getByName("ops.koreainvestment.com");
        } catch (IOException e) {
            websocketAddress = InetAddress.getLoopbackAddress();
        }
    }

    static void registerAll() {
        KisServer.register();
        PublicDataServer.register();
        BrokerServers.register();
    }

    static Handler find(String host, String path) {
        Handler best = null;
        int bestLen = -1;
        for (Map.Entry<String, Handler> e : HANDLERS.entrySet()) {
            String key = e.getKey();
            int bar = key.indexOf('|');
            String h = key.substring(0, bar), prefix = key.substring(bar + 1);
            if ((h.isEmpty() || h.equalsIgnoreCase(host)) && path.startsWith(prefix) && prefix.length() + h.length() > bestLen) {
                best = e.getValue();
                bestLen = prefix.length() + h.length();
            }
        }
        return best;
    }

    private static void serve(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        Resp resp;
        try (InputStream in = ex.getRequestBody()) {
            Req req = new Req(ex, in.readAllBytes());
            Handler h = find(req.host, req.path);
            resp = h == null ? Resp.text(404, "text/plain", "no stub for " + req.host + req.path) : h.handle(req);
        } catch (Exception e) {
            resp = Resp.text(500, "text/plain", String.valueOf(e));
        }
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(resp.body); }
    }

    /** Routes http/https URLs of this JVM to the local server as an HTTP proxy (the request keeps its host and path). */
    static final class Routing extends URLStreamHandler {
        private static final String FLAG = "stubserver.routed";
        private final URL plainHttp;

        private Routing(URL plainHttp) { this.plainHttp = plainHttp; }

        static synchronized void install() throws IOException {
            if (System.getProperty(FLAG) != null) return;
            URL probe = new URL("http://127.0.0.1/");
            Routing routing = new Routing(probe);
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) || "https".equals(p) ? routing : null);
            System.setProperty(FLAG, "1");
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            int port = u.getPort() >= 0 ? u.getPort() : "https".equals(u.getProtocol()) ? 443 : 80;
            URL target = new URL(plainHttp, "http://" + u.getHost() + ":" + port + u.getFile());
            int local = Integer.parseInt(System.getProperty("stubserver.port"));
            return target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), local)));
        }

        @Override
        protected int getDefaultPort() { return 80; }
    }
}
