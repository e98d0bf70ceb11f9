// Stand-in for kotlinx.coroutines' DispatchedContinuation.
package dispatched;

import continuation.InterceptedContinuation;
import coroutine.ContinuationHandle;
import coroutine.ExecutionContext;
import dispatch.Dispatcher;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class DispatchedWrapper implements ContinuationHandle {
    public static final AtomicReferenceFieldUpdater<DispatchedWrapper, Object> STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(DispatchedWrapper.class, Object.class, "state");
    public volatile Object state;
    public final InterceptedContinuation continuation;

    /**
     * The dispatcher argument is dropped, unlike kotlinx.coroutines, whose DispatchedContinuation
     * keeps it as a field.
     */
    public DispatchedWrapper(Dispatcher dispatcher, InterceptedContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public ExecutionContext getContext() {
        return continuation.getContext();
    }
}
