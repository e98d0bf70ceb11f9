// Stand-in for GMS TaskCompletionSource (a = its task, e = set result).
package c4;

public class f {
    public final Task a = new Task();

    public static class Task {
        public void e(Object result) {
        }
    }
}
