// Stand-in for datatransport's DefaultScheduler (backend registry c, synchronization guard e).
package app.dispatch;

import java.util.logging.Logger;

public final class c_2 {
    public static final Logger f = Logger.getLogger("DefaultScheduler");
    public final Backends c = new Backends();
    public final Guard e = new Guard();

    public static final class Backends {
        public x1.e_2 a(String name) {
            return null;
        }
    }

    public static final class Guard {
        public Object g(Object section) {
            // Never runs the section and returns null, unlike datatransport's guard, which returns
            // its result.
            return null;
        }
    }
}
