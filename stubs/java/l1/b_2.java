// Stand-in for the billing connection owner that posts callbacks (d = run on main thread).
package l1;

public interface b_2 {
    void d(Runnable runnable);
}
