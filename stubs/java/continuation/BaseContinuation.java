// Stand-in for Kotlin's BaseContinuationImpl.
package continuation;

import coroutine.ContinuationHandle;
import coroutine.ExecutionContext;

public abstract class BaseContinuation implements ContinuationHandle {
    public final ContinuationHandle completion;

    public BaseContinuation(ContinuationHandle completion) {
        this.completion = completion;
    }

    @Override
    public ExecutionContext getContext() {
        return completion.getContext();
    }

    public void releaseIntercepted() {
    }
}
