/*
 * Continuation base that keeps its execution context and a lazily cached intercepted wrapper,
 * filled in by AppUtils.intercepted and cleared by releaseIntercepted.
 */
package continuation;

import coroutine.ContextElement;
import coroutine.ContinuationHandle;
import coroutine.ExecutionContext;
import coroutine.Interceptor;

import dispatch.CancellableHandle;
import dispatch.Dispatcher;

import dispatched.DispatchMarkers;
import dispatched.DispatchedWrapper;

import java.util.Objects;

public abstract class InterceptedContinuation extends BaseContinuation {
    /**
     * Transient, so the cached wrapper is not serialized; null until AppUtils.intercepted fills
     * it.
     */
    public transient ContinuationHandle intercepted;

    public final ExecutionContext context;

    public InterceptedContinuation(ContinuationHandle completion, ExecutionContext context) {
        super(completion);
        this.context = context;
    }

    @Override // BaseContinuation, ContinuationHandle
    public ExecutionContext getContext() {
        ExecutionContext executionContext = this.context;
        // The one-argument constructor stores null when completion is null, in which case this
        // throws NullPointerException.
        Objects.requireNonNull(executionContext);
        return executionContext;
    }

    @Override
    public void releaseIntercepted() {
        ContinuationHandle current = this.intercepted;
        // Only a wrapper distinct from this needs releasing; AppUtils.intercepted builds one only
        // when a Dispatcher was found in the context.
        if (current != null && current != this) {
            ContextElement element = getContext().get(Interceptor.KEY);
            Objects.requireNonNull(element);
            Dispatcher dispatcher = (Dispatcher) element;
            DispatchedWrapper wrapper = (DispatchedWrapper) current;
            // Spin while the state still holds the claimed marker
            do {
            } while (DispatchedWrapper.STATE_UPDATER.get(wrapper) == DispatchMarkers.REUSABLE_CLAIMED);
            Object state = DispatchedWrapper.STATE_UPDATER.get(wrapper);
            CancellableHandle handle = state instanceof CancellableHandle ? (CancellableHandle) state : null;
            if (handle != null) {
                handle.release();
            }
        }
        // Left non-null afterwards so AppUtils.intercepted returns this marker instead of building
        // a new wrapper.
        this.intercepted = ReleasedContinuation.INSTANCE;
    }

    public InterceptedContinuation(ContinuationHandle completion) {
        this(completion, completion != null ? completion.getContext() : null);
    }
}
