// Stand-in for a GMA network-request timing holder (o = its reporter).
package n2;

public class e_2 {
    public Reporter o;

    public static class Reporter {
        public void b(long elapsed, int code) {
        }

        public void e(int code, long elapsed, Object a, Object b, String message) {
        }
    }
}
