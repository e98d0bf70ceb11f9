// Stand-in for a Play Billing callback runnable (service disconnected).
package c;

public final class i_2 implements Runnable {
    public i_2(int kind, Object listener) {
    }

    @Override
    public void run() {
    }
}
