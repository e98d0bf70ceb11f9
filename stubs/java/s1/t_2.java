// Stands in for Java-WebSocket's default DnsResolver lambda (obfuscated s1.t_2): resolves the URI's host.
package s1;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import org.java_websocket.client.DnsResolver;

public final class t_2 implements DnsResolver {
    @Override
    public InetAddress resolve(URI uri) throws UnknownHostException {
        return InetAddress.getByName(uri.getHost());
    }
}
