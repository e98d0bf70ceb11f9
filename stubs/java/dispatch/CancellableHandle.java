// Stand-in for kotlinx.coroutines' CancellableContinuationImpl (release of a reusable one).
package dispatch;

public interface CancellableHandle {
    void release();
}
