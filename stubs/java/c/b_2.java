// Stand-in for a Play Billing callback runnable (setup finished).
package c;

public final class b_2 implements Runnable {
    public b_2(int kind, Object listener, Object result) {
    }

    @Override
    public void run() {
    }
}
