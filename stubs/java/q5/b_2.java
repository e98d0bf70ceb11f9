// Stand-in for androidx.webkit's BoundaryInterfaceReflectionUtil (d = castToSuppLibClass).
package q5;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class b_2 {
    public static Object d(Class<?> type, InvocationHandler handler) {
        return handler == null ? null : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    // jsoup Collector.collect(evaluator, root)
    public static g6.e_2 j(org.jsoup.select.Evaluator evaluator, e6.l_2 root) {
        g6.e_2 out = new g6.e_2();
        for (org.jsoup.nodes.Element element : org.jsoup.select.Collector.collect(evaluator, root.jsoup)) {
            // Each call wraps matches in new objects, unlike jsoup's Collector, which returns the
            // same Element instances.
            e6.l_2 item = new e6.l_2();
            item.jsoup = element;
            out.add(item);
        }
        return out;
    }
}
