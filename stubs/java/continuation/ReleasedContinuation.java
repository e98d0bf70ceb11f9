// Stand-in for Kotlin's CompletedContinuation marker.
package continuation;

import coroutine.ContinuationHandle;
import coroutine.ExecutionContext;

public final class ReleasedContinuation implements ContinuationHandle {
    public static final ReleasedContinuation INSTANCE = new ReleasedContinuation();

    @Override
    public ExecutionContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }
}
