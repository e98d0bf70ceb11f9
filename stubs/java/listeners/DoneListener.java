// Stands in for a library completion callback.
package listeners;

public interface DoneListener {
    void onDone();
}
