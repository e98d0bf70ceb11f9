// Stands in for a library end-of-work callback.
package listeners;

public interface EndListener {
    void onEnd();
}
