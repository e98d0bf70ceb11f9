/*
 * Adjusts a shared counter and then runs the next step: kind 0 increments slot 0, and any other
 * kind decrements it. Because the count lives in an array, several runnables can share it.
 */
package app.ui;

public final class CountAdjustRunnable implements Runnable {

    public final int kind;
    public final int[] counter;
    public final Runnable next;

    public CountAdjustRunnable(int[] counter, Runnable next, int kind) {
        this.kind = kind;
        this.counter = counter;
        this.next = next;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        this.counter[0]++;
        this.next.run();
        return;
    }
            default: {
        this.counter[0]--;
        this.next.run();
        return;
    }
        }
    }
}
