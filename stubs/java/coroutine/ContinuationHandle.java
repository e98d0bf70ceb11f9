// Stand-in for Kotlin's Continuation (only its context is read).
package coroutine;

public interface ContinuationHandle {
    ExecutionContext getContext();
}
